package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The data set is computed by the Java action <module>.datasets.<data set name>, which gives these columns.
 */
public class ModelJavaDataSetSource extends ModelDataSetSource
{
	@ModelProperty(name = "Columns")
	private List<ModelDataSetColumn> columns = new ArrayList<>();

	public ModelJavaDataSetSource(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelDataSetColumn> getColumns()
	{
		return columns;
	}
}
