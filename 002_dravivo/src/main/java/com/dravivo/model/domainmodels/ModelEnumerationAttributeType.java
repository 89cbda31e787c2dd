/*
 * Enumeration attribute type that refers to its enumeration by a name string, empty by default,
 * not by a ModelEnumeration object.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelEnumerationAttributeType extends ModelAttributeType
{
	@ModelProperty(name = "Enumeration")
	private String enumeration = "";

	public ModelEnumerationAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getEnumeration()
	{
		return enumeration;
	}
}
