/*
 * Abstract base of the value kinds ModelStoredValue, ModelCalculatedValue and ModelMappedValue; it
 * holds no state.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

public abstract class ModelValueType extends ModelElementImpl
{
	public ModelValueType(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
