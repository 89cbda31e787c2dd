/*
 * An entity key made of a list of parts, each a name and an attribute type; ModelNoGeneralization
 * is where one is held.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelEntityKey extends ModelElementImpl
{
	@ModelProperty(name = "Parts")
	private List<ModelEntityKeyPart> parts = new ArrayList<>();

	public ModelEntityKey(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelEntityKeyPart> getParts()
	{
		return parts;
	}
}
