/*
 * Value kind for stored attributes, holding a default value as a string that starts empty;
 * ModelAttribute uses it by default.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelStoredValue extends ModelValueType
{
	@ModelProperty(name = "DefaultValue")
	private String defaultValue = "";

	public ModelStoredValue(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
