/*
 * A grid that also holds its columns, kept under the model property Columns; the list starts
 * empty, so a grid without columns gives an empty list rather than null.
 */
package com.dravivo.webui.model.forms;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelColumnGrid extends ModelGrid
{
	@ModelProperty(name = "Columns")
	private List<ModelGridColumn> columns = new ArrayList<>();

	public ModelColumnGrid(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelGridColumn> getColumns()
	{
		return columns;
	}
}
