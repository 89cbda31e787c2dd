/*
 * Describes one data-grid column: its caption, the attribute path it shows, its formatting, a
 * column style and separate cells for odd and even rows. Each column creates its own formatting,
 * style and two row-cell children, each with a fresh random id and the column as container, so
 * columns never share them.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.model.forms.ModelFormattingInfo;

import java.util.UUID;

public class ModelDataGridColumn extends ModelElementImpl
{
	/**
	 * Starts null, so a column may have no caption.
	 */
	@ModelProperty(name = "Caption")
	private ModelText caption;
	/**
	 * Starts empty rather than null.
	 */
	@ModelProperty(name = "AttributePath")
	private String attributePath = "";
	@ModelProperty(name = "FormattingInfo")
	private ModelFormattingInfo formattingInfo = new ModelFormattingInfo(UUID.randomUUID(), this);
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);
	@ModelProperty(name = "OddRowsCell")
	private ModelDataGridCell oddRowsCell = new ModelDataGridCell(UUID.randomUUID(), this);
	@ModelProperty(name = "EvenRowsCell")
	private ModelDataGridCell evenRowsCell = new ModelDataGridCell(UUID.randomUUID(), this);

	public ModelDataGridColumn(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public String getAttributePath()
	{
		return attributePath;
	}

	public ModelFormattingInfo getFormattingInfo()
	{
		return formattingInfo;
	}

	public ModelStyle getStyle()
	{
		return style;
	}

	public ModelDataGridCell getOddRowsCell()
	{
		return oddRowsCell;
	}

	public ModelDataGridCell getEvenRowsCell()
	{
		return evenRowsCell;
	}
}
