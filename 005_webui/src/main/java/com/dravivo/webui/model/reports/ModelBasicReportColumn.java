/*
 * A column of a basic report: its width, which starts at 1 so the column shows unless the model
 * sets it to 0, its caption, the name of the data set column it shows, and a format that is
 * DEFAULT unless set.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A column of a basic report; width 0 hides it.
 */
public class ModelBasicReportColumn extends ModelElementImpl
{
	@ModelProperty(name = "Width")
	private int width = 1;
	@ModelProperty(name = "Caption")
	private ModelText caption;
	/**
	 * Names a column of the report's data set.
	 */
	@ModelProperty(name = "DataSetColumnName")
	private String dataSetColumnName;
	@ModelProperty(name = "Format")
	private ModelColumnFormat format = ModelColumnFormat.DEFAULT;

	public ModelBasicReportColumn(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public int getWidth()
	{
		return width;
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public String getDataSetColumnName()
	{
		return dataSetColumnName;
	}

	public ModelColumnFormat getFormat()
	{
		return format;
	}
}
