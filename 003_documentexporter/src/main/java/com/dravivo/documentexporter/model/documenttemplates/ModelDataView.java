package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Shows one object: the input object of its name, or the result of its microflow ("" for none) or entity path from the context object.
 */
public class ModelDataView extends ModelWidget
{
	@ModelProperty(name = "Contents")
	private ModelWidgetContainer contents = new ModelWidgetContainer(UUID.randomUUID(), this);
	@ModelProperty(name = "Microflow")
	private String microflow = "";
	@ModelProperty(name = "EntityPath")
	private String entityPath = "";

	public ModelDataView(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelWidgetContainer getContents()
	{
		return contents;
	}

	public String getMicroflow()
	{
		return microflow;
	}

	public String getEntityPath()
	{
		return entityPath;
	}
}
