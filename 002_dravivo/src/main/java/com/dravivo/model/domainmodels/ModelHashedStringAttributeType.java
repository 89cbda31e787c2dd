/*
 * Hashed string attribute type; it adds nothing to the base class.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelHashedStringAttributeType extends ModelAttributeType
{
	public ModelHashedStringAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
