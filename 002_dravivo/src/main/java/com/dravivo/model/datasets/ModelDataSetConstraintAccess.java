package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Constraint refers to a constraint of the parameter; enum and boolean parameters give their value in ConstraintText instead.
 */
public class ModelDataSetConstraintAccess extends ModelElementImpl
{
	@ModelProperty(name = "Enabled")
	private boolean enabled;
	@ModelProperty(name = "ConstraintText")
	private String constraintText = "";
	@ModelProperty(name = "Constraint")
	private ModelDataSetParameterConstraint constraint;

	public ModelDataSetConstraintAccess(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public String getConstraintText()
	{
		return constraintText;
	}

	public ModelDataSetParameterConstraint getConstraint()
	{
		return constraint;
	}
}
