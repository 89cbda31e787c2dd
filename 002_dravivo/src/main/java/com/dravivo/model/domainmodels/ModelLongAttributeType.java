/*
 * Long attribute type; the class alone marks the type.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelLongAttributeType extends ModelAttributeType
{
	public ModelLongAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
