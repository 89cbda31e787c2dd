/*
 * One series of a report chart: its caption and the name of the data set column whose values it
 * plots.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelReportChartSeries extends ModelElementImpl
{
	@ModelProperty(name = "Caption")
	private ModelText caption;
	/**
	 * A column name of the chart's data set, null until the model sets it.
	 */
	@ModelProperty(name = "DataSetColumn")
	private String dataSetColumn;

	public ModelReportChartSeries(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public String getDataSetColumn()
	{
		return dataSetColumn;
	}
}
