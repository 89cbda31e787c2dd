/*
 * One entry of an index: a kind from ModelIndexedAttributeType, the attribute it refers to and
 * whether it sorts ascending.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelIndexedAttribute extends ModelElementImpl
{
	/**
	 * Kind defaults to NORMAL and ascending to true; attribute has no default and is null until
	 * set.
	 */
	@ModelProperty(name = "Type")
	private ModelIndexedAttributeType type = ModelIndexedAttributeType.NORMAL;
	@ModelProperty(name = "Attribute")
	private ModelAttribute attribute;
	@ModelProperty(name = "Ascending")
	private boolean ascending = true;

	public ModelIndexedAttribute(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelIndexedAttributeType getType()
	{
		return type;
	}

	public ModelAttribute getAttribute()
	{
		return attribute;
	}

	public boolean getAscending()
	{
		return ascending;
	}
}
