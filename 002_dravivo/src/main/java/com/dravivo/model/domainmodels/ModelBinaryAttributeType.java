/*
 * Binary attribute type; the class alone marks the type, with no extra fields.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelBinaryAttributeType extends ModelAttributeType
{
	public ModelBinaryAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
