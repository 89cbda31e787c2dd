/*
 * Pairs an attribute value string, empty by default, with an EditableVisible flag that defaults to
 * true; the class only stores both and compares nothing.
 */
package com.dravivo.model.enumerations;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelCondition extends ModelElementImpl
{
	@ModelProperty(name = "AttributeValue")
	private String attributeValue = "";
	@ModelProperty(name = "EditableVisible")
	private boolean editableVisible = true;

	public ModelCondition(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}

	public boolean getEditableVisible()
	{
		return editableVisible;
	}
}
