/*
 * Value kind with no settings, beside stored and calculated values.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelMappedValue extends ModelValueType
{
	public ModelMappedValue(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
