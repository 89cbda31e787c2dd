/*
 * A named enumeration of a module with its list of values; its qualified name is the module name,
 * a dot and its own name, e.g. Sales.Status.
 */
package com.dravivo.model.enumerations;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelEnumeration extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Values")
	private List<ModelEnumerationValue> values = new ArrayList<>();

	public ModelEnumeration(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public List<ModelEnumerationValue> getValues()
	{
		return values;
	}

	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	/**
	 * Casts the container, so getQualifiedName throws ClassCastException when the container is not
	 * a ModelModule.
	 */
	public ModelModule getModule()
	{
		return (ModelModule) getContainer();
	}
}
