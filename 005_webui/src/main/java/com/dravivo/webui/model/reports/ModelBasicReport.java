/*
 * Model data of a basic report: a name, the qualified name of its data set, its aggregate rows and
 * its columns, both lists starting empty rather than null.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.model.forms.ModelWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A table of the rows of a data set (DataSet: \"Module.DataSet\"), with aggregate rows.
 */
public class ModelBasicReport extends ModelWidget
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "DataSet")
	private String dataSet;
	/**
	 * Each aggregate carries its own list of booleans under ApplicablePerColumn, one for each
	 * report column, saying where it applies.
	 */
	@ModelProperty(name = "Aggregates")
	private List<ModelBasicReportAggregate> aggregates = new ArrayList<>();
	@ModelProperty(name = "Columns")
	private List<ModelBasicReportColumn> columns = new ArrayList<>();

	public ModelBasicReport(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public String getDataSet()
	{
		return dataSet;
	}

	public List<ModelBasicReportAggregate> getAggregates()
	{
		return aggregates;
	}

	public List<ModelBasicReportColumn> getColumns()
	{
		return columns;
	}
}
