/*
 * A table widget with ordered rows of cells, per-column weights, spacing, padding and a style.
 * Rows and weights start as empty lists, and the getters return those live lists.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The column weights are the column widths in percent.
 */
public class ModelTable extends ModelWidget
{
	@ModelProperty(name = "Rows")
	private List<ModelTableRow> rows = new ArrayList<>();
	/**
	 * One weight per column, in column order; for example, weights 25 and 75 give a quarter and
	 * three quarters of the width.
	 */
	@ModelProperty(name = "ColumnWeights")
	private List<Integer> columnWeights = new ArrayList<>();
	/**
	 * Spacing and padding default to zero.
	 */
	@ModelProperty(name = "CellSpacing")
	private int cellSpacing;
	@ModelProperty(name = "CellPadding")
	private int cellPadding;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelTable(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelTableRow> getRows()
	{
		return rows;
	}

	public List<Integer> getColumnWeightsAsJavaIntegers()
	{
		return columnWeights;
	}

	public int getCellSpacing()
	{
		return cellSpacing;
	}

	public int getCellPadding()
	{
		return cellPadding;
	}

	public ModelStyle getStyle()
	{
		return style;
	}
}
