/*
 * An index on an entity, listing its indexed attributes in list order; getDataStorageGuid returns
 * the element id unchanged.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelIndex extends ModelElementImpl
{
	/**
	 * Returned live, not copied; starts empty.
	 */
	@ModelProperty(name = "Attributes")
	private List<ModelIndexedAttribute> attributes = new ArrayList<>();

	public ModelIndex(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelIndexedAttribute> getAttributes()
	{
		return attributes;
	}

	public UUID getDataStorageGuid()
	{
		return getId();
	}
}
