package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A data set of a module: its source (an OQL query or a Java action's columns), its parameters and which user roles may use which parameter values.
 */
public class ModelDataSet extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Source")
	private ModelDataSetSource source;
	@ModelProperty(name = "Parameters")
	private List<ModelDataSetParameter> parameters = new ArrayList<>();
	@ModelProperty(name = "DataSetAccess")
	private ModelDataSetAccess dataSetAccess = new ModelDataSetAccess(null, this);

	public ModelDataSet(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelDataSetSource getSource()
	{
		return source;
	}

	public List<ModelDataSetParameter> getParameters()
	{
		return parameters;
	}

	public ModelDataSetAccess getDataSetAccess()
	{
		return dataSetAccess;
	}
}
