/*
 * A template grid widget: where its objects come from (a microflow or an entity path), a sort bar,
 * the contents for odd and even rows, a column count, spacing, padding and a style. Each grid
 * creates its own sort bar and style with random ids, while both row contents start null.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Shows a list of objects, one cell per object, the odd and even rows with their own contents (even rows: none without striping).
 */
public class ModelTemplateGrid extends ModelWidget
{
	/**
	 * Microflow and entity path both start empty, not null.
	 */
	@ModelProperty(name = "Microflow")
	private String microflow = "";
	@ModelProperty(name = "EntityPath")
	private String entityPath = "";
	@ModelProperty(name = "SortBar")
	private ModelGridSortBar sortBar = new ModelGridSortBar(UUID.randomUUID(), this);
	/**
	 * Both row contents start null until they are set.
	 */
	@ModelProperty(name = "OddRowsContents")
	private ModelWidgetContainer oddRowsContents;
	@ModelProperty(name = "EvenRowsContents")
	private ModelWidgetContainer evenRowsContents;
	/**
	 * Defaults to 1.
	 */
	@ModelProperty(name = "NumberOfColumns")
	private int numberOfColumns = 1;
	/**
	 * Spacing and padding default to zero.
	 */
	@ModelProperty(name = "CellSpacing")
	private int cellSpacing;
	@ModelProperty(name = "CellPadding")
	private int cellPadding;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelTemplateGrid(UUID id, ModelElement container)
	{
		super(id, container);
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

	public ModelWidgetContainer getOddRowsContents()
	{
		return oddRowsContents;
	}

	public ModelWidgetContainer getEvenRowsContents()
	{
		return evenRowsContents;
	}

	public int getNumberOfColumns()
	{
		return numberOfColumns;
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
