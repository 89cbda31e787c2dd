/*
 * One cell of a table row, with its span settings, an optional widget and its own style child,
 * which each cell creates with a random id.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelTableCell extends ModelElementImpl
{
	/**
	 * Defaults to false.
	 */
	@ModelProperty(name = "IsPartOfSpan")
	private boolean isPartOfSpan;
	/**
	 * Both spans default to 1.
	 */
	@ModelProperty(name = "ColSpan")
	private int colSpan = 1;
	@ModelProperty(name = "RowSpan")
	private int rowSpan = 1;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);
	/**
	 * Starts null, so a cell may hold no widget.
	 */
	@ModelProperty(name = "Widget")
	private ModelWidget widget;

	public ModelTableCell(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getIsPartOfSpan()
	{
		return isPartOfSpan;
	}

	public int getColSpan()
	{
		return colSpan;
	}

	public int getRowSpan()
	{
		return rowSpan;
	}

	public ModelStyle getStyle()
	{
		return style;
	}

	public ModelWidget getWidget()
	{
		return widget;
	}
}
