/*
 * A data grid widget model element whose settings are filled by name from the model file through
 * its @ModelProperty fields. Its getters return the fields as they are, with the lists handed out
 * without copies.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows a list of objects, one row per object; the weights are the column widths in percent.
 */
public class ModelDataGrid extends ModelWidget
{
	@ModelProperty(name = "Columns")
	private List<ModelDataGridColumn> columns = new ArrayList<>();
	@ModelProperty(name = "Weights")
	private List<Integer> weights = new ArrayList<>();
	@ModelProperty(name = "CellSpacing")
	private int cellSpacing;
	@ModelProperty(name = "CellPadding")
	private int cellPadding;
	@ModelProperty(name = "EnableStriping")
	private boolean enableStriping;
	/**
	 * Microflow and EntityPath default to the empty string rather than null.
	 */
	@ModelProperty(name = "Microflow")
	private String microflow = "";
	@ModelProperty(name = "EntityPath")
	private String entityPath = "";
	/**
	 * Each grid creates its own sort bar and style with random ids and itself as container, so it
	 * never shares these children with another grid.
	 */
	@ModelProperty(name = "SortBar")
	private ModelGridSortBar sortBar = new ModelGridSortBar(UUID.randomUUID(), this);
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelDataGrid(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelDataGridColumn> getColumns()
	{
		return columns;
	}

	/**
	 * Returns the stored Weights list itself, so changes made by a caller also change this grid.
	 */
	public List<Integer> getWeightsAsJavaIntegers()
	{
		return weights;
	}

	public int getCellSpacing()
	{
		return cellSpacing;
	}

	public int getCellPadding()
	{
		return cellPadding;
	}

	public boolean getEnableStriping()
	{
		return enableStriping;
	}

	public String getMicroflow()
	{
		return microflow;
	}

	public String getEntityPath()
	{
		return entityPath;
	}

	public ModelGridSortBar getSortBar()
	{
		return sortBar;
	}

	public ModelStyle getStyle()
	{
		return style;
	}
}
