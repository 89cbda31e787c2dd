package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Type is a data type string such as "Long", "#Module.Enumeration", "Module.Entity" or "[Module.Entity]".
 */
public class ModelMicroflowParameter extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Type")
	private String type;

	public ModelMicroflowParameter(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}
}
