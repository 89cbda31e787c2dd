/*
 * One part of an entity key: a name and an attribute type element, both null until set, since the
 * class assigns neither.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelEntityKeyPart extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Type")
	private ModelAttributeType type;

	public ModelEntityKeyPart(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelAttributeType getType()
	{
		return type;
	}
}
