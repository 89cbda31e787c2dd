/*
 * Auto-number attribute type; it carries no settings of its own.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelAutoNumberAttributeType extends ModelAttributeType
{
	public ModelAutoNumberAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
