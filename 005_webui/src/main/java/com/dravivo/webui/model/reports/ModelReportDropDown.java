package com.dravivo.webui.model.reports;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Lets the user pick a parameter's value; for an object parameter (ParameterType \"Module.Entity\") Attribute (\"Module.Entity.Name\") is the attribute the choices show.
 */
public class ModelReportDropDown extends ModelReportParameter
{
	@ModelProperty(name = "ParameterType")
	private String parameterType;
	@ModelProperty(name = "Attribute")
	private String attribute = "";

	public ModelReportDropDown(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getParameterType()
	{
		return parameterType;
	}

	public String getAttribute()
	{
		return attribute;
	}
}
