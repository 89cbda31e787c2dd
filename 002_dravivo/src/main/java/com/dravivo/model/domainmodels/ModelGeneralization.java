/*
 * Generalization that names a super entity; getGeneralization returns the stored name, empty by
 * default, where ModelNoGeneralization always returns an empty string.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelGeneralization extends ModelGeneralizationBase
{
	@ModelProperty(name = "Generalization")
	private String generalization = "";

	public ModelGeneralization(UUID id, ModelElement container)
	{
		super(id, container);
	}

	@Override
	public String getGeneralization()
	{
		return generalization;
	}
}
