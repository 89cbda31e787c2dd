/*
 * Boolean attribute type; it adds nothing to the base class.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelBooleanAttributeType extends ModelAttributeType
{
	public ModelBooleanAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
