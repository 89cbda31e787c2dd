/*
 * Base of the report inputs, such as drop-downs: each one links a data set parameter, named in
 * full, to the report widget it feeds.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.model.forms.ModelWidget;

import java.util.UUID;

/**
 * An input of a data set parameter (Parameter: \"Module.DataSet.Parameter\") for a report.
 */
public abstract class ModelReportParameter extends ModelElementImpl
{
	@ModelProperty(name = "Report")
	private ModelWidget report;
	@ModelProperty(name = "Parameter")
	private String parameter;

	public ModelReportParameter(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelWidget getReport()
	{
		return report;
	}

	public String getParameter()
	{
		return parameter;
	}

	/**
	 * Reads the id through the report reference, so it throws NullPointerException when no report
	 * is set.
	 */
	public UUID getReportId()
	{
		return report.getId();
	}
}
