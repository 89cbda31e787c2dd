/*
 * Holds one data set parameter: a name, a type string and the constraints on its values, each a
 * ModelDataSetParameterConstraint subclass.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ParameterType is a primitive type name, a range ("IntegerRange", "DecimalRange", "DateTimeRange"), "#Module.Enumeration" or an entity "Module.Entity".
 */
public class ModelDataSetParameter extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "ParameterType")
	private String parameterType;
	/**
	 * Starts empty, not null, and the getter returns this same list, so a caller that changes the
	 * returned list changes the parameter itself.
	 */
	@ModelProperty(name = "Constraints")
	private List<ModelDataSetParameterConstraint> constraints = new ArrayList<>();

	public ModelDataSetParameter(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public String getParameterType()
	{
		return parameterType;
	}

	public List<ModelDataSetParameterConstraint> getConstraints()
	{
		return constraints;
	}
}
