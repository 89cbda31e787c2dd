/*
 * String attribute type with a length limit that defaults to 200, unlike ModelMaxLengthRuleInfo,
 * whose limit defaults to 0.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelStringAttributeType extends ModelAttributeType
{
	@ModelProperty(name = "Length")
	private int length = 200;

	public ModelStringAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public int getLength()
	{
		return length;
	}
}
