package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A range of values of a data set parameter; its Name lets an access entry refer to it.
 */
public abstract class ModelDataSetParameterConstraint extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;

	public ModelDataSetParameterConstraint(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}
}
