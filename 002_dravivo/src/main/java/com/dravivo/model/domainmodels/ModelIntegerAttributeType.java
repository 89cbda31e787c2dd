/*
 * Integer attribute type; it carries no settings of its own.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelIntegerAttributeType extends ModelAttributeType
{
	public ModelIntegerAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
