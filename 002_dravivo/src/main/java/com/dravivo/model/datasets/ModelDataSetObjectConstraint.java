package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Constraint is an XPath constraint on the objects of the parameter's entity, such as "[Active = true()]".
 */
public class ModelDataSetObjectConstraint extends ModelDataSetParameterConstraint
{
	@ModelProperty(name = "Constraint")
	private String constraint = "";

	public ModelDataSetObjectConstraint(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getConstraint()
	{
		return constraint;
	}
}
