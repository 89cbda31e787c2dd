package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * ColumnType is a primitive type name such as "Integer" or "DateTime", or "#Module.Enumeration".
 */
public class ModelDataSetColumn extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "ColumnType")
	private String columnType;

	public ModelDataSetColumn(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public String getColumnType()
	{
		return columnType;
	}
}
