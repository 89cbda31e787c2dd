/*
 * Holds one CSS string for a widget, cell or template. getStyleAsString returns it unchanged, and
 * it is an empty string when no CSS has been set.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The CSS style of a widget, such as "font-weight:bold;color:red".
 */
public class ModelStyle extends ModelElementImpl
{
	@ModelProperty(name = "Css")
	private String css = "";

	public ModelStyle(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getStyleAsString()
	{
		return css;
	}
}
