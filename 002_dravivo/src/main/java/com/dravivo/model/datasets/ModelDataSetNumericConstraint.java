/*
 * Numeric range constraint of a data set parameter. Begin and End are strings that default to "0",
 * and each bound has its own Apply flag, false by default.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelDataSetNumericConstraint extends ModelDataSetParameterConstraint
{
	@ModelProperty(name = "ApplyBegin")
	private boolean applyBegin;
	@ModelProperty(name = "Begin")
	private String begin = "0";
	@ModelProperty(name = "ApplyEnd")
	private boolean applyEnd;
	@ModelProperty(name = "End")
	private String end = "0";

	public ModelDataSetNumericConstraint(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getApplyBegin()
	{
		return applyBegin;
	}

	public String getBegin()
	{
		return begin;
	}

	public boolean getApplyEnd()
	{
		return applyEnd;
	}

	public String getEnd()
	{
		return end;
	}
}
