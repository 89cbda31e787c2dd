/*
 * The no-super-entity case: it may hold an entity key, null until set, and reports an empty
 * generalization name.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelNoGeneralization extends ModelGeneralizationBase
{
	@ModelProperty(name = "Key")
	private ModelEntityKey key;

	public ModelNoGeneralization(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelEntityKey getKey()
	{
		return key;
	}

	@Override
	public String getGeneralization()
	{
		return "";
	}
}
