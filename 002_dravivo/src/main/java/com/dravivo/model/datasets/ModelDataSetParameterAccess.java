/*
 * Records, for the parameter named by ParameterName, a list of constraint access entries; no
 * method here assigns either field.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelDataSetParameterAccess extends ModelElementImpl
{
	@ModelProperty(name = "ParameterName")
	private String parameterName;
	@ModelProperty(name = "ConstraintAccessList")
	private List<ModelDataSetConstraintAccess> constraintAccessList = new ArrayList<>();

	public ModelDataSetParameterAccess(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getParameterName()
	{
		return parameterName;
	}

	/**
	 * The live list is returned, not a copy; it starts empty rather than null.
	 */
	public List<ModelDataSetConstraintAccess> getConstraintAccessList()
	{
		return constraintAccessList;
	}
}
