/*
 * Decimal attribute type; it carries no settings of its own.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelDecimalAttributeType extends ModelAttributeType
{
	public ModelDecimalAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
