/*
 * Holds at most one widget. The field starts null, so getWidget returns null for an empty
 * container; ModelHeaderFooter builds on this class.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Holds one widget, or none.
 */
public class ModelWidgetContainer extends ModelElementImpl
{
	@ModelProperty(name = "Widget")
	private ModelWidget widget;

	public ModelWidgetContainer(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelWidget getWidget()
	{
		return widget;
	}
}
