/*
 * The header or footer of a template. It holds one widget through its ModelWidgetContainer base
 * and adds top and bottom margins, both defaulting to zero.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The header or footer of a document template; margins in inches.
 */
public class ModelHeaderFooter extends ModelWidgetContainer
{
	@ModelProperty(name = "TopMargin")
	private double topMargin;
	@ModelProperty(name = "BottomMargin")
	private double bottomMargin;

	public ModelHeaderFooter(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public double getTopMargin()
	{
		return topMargin;
	}

	public double getBottomMargin()
	{
		return bottomMargin;
	}
}
