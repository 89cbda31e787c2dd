/*
 * One aggregate row of a basic report: the function it applies, SUM unless set, its caption, and a
 * list of booleans, one per report column, saying for which columns the aggregate is applicable.
 */
package com.dravivo.webui.model.reports;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelBasicReportAggregate extends ModelElementImpl
{
	@ModelProperty(name = "AggregateFunction")
	private ModelAggregateFunctionEnum aggregateFunction = ModelAggregateFunctionEnum.SUM;
	@ModelProperty(name = "Caption")
	private ModelText caption;
	@ModelProperty(name = "ApplicablePerColumn")
	private List<Boolean> applicablePerColumn = new ArrayList<>();

	public ModelBasicReportAggregate(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelAggregateFunctionEnum getAggregateFunction()
	{
		return aggregateFunction;
	}

	public ModelText getCaption()
	{
		return caption;
	}

	/**
	 * Returns the model's own list of Java Boolean values, not a copy; it starts empty when the
	 * model gives none.
	 */
	public List<Boolean> getApplicablePerColumnAsJavaBools()
	{
		return applicablePerColumn;
	}
}
