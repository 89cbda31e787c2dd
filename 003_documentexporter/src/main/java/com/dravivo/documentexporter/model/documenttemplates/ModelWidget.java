package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A widget of a document template; its subclasses are the widget kinds.
 */
public abstract class ModelWidget extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;

	public ModelWidget(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}
}
