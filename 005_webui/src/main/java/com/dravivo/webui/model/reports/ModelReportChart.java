/*
 * Model data of a report chart: its name, the captions of both axes, the qualified name of its
 * data set, its series, the data set column of the x axis and that axis's format, which is DEFAULT
 * unless set.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.model.forms.ModelWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A chart of the series of a data set over the column of its x axis.
 */
public class ModelReportChart extends ModelWidget
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "XAxisCaption")
	private ModelText xAxisCaption;
	@ModelProperty(name = "YAxisCaption")
	private ModelText yAxisCaption;
	@ModelProperty(name = "DataSet")
	private String dataSet;
	/**
	 * The model property is spelled Seriess, and the field and getter keep that spelling.
	 */
	@ModelProperty(name = "Seriess")
	private List<ModelReportChartSeries> seriess = new ArrayList<>();
	/**
	 * Starts as an empty string rather than null, so a chart with no x axis column set still gives
	 * a string that can be compared.
	 */
	@ModelProperty(name = "XAxisColumn")
	private String xAxisColumn = "";
	@ModelProperty(name = "XAxisFormat")
	private ModelColumnFormat xAxisFormat = ModelColumnFormat.DEFAULT;

	public ModelReportChart(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelText getXAxisCaption()
	{
		return xAxisCaption;
	}

	public ModelText getYAxisCaption()
	{
		return yAxisCaption;
	}

	public String getDataSet()
	{
		return dataSet;
	}

	public List<ModelReportChartSeries> getSeriess()
	{
		return seriess;
	}

	public String getXAxisColumn()
	{
		return xAxisColumn;
	}

	public ModelColumnFormat getXAxisFormat()
	{
		return xAxisFormat;
	}
}
