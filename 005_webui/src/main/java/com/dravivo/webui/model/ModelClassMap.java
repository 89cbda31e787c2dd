package com.dravivo.webui.model;

import com.dravivo.webui.model.forms.*;
import com.dravivo.webui.model.reports.*;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The web client's model classes by their type name in the model file: the class name without
 * "Model", such as "ColumnGrid" or "BasicReport".
 */
public class ModelClassMap
{
	private static final List<Class<?>> CLASSES = List.of(ModelColumnGrid.class, ModelGridColumn.class,
		ModelGridActionButton.class, ModelGridExportButton.class, ModelFormattingInfo.class, ModelBasicReport.class,
		ModelBasicReportAggregate.class, ModelBasicReportColumn.class, ModelReportChart.class, ModelReportChartSeries.class,
		ModelReportDropDown.class);

	public static Map<String, Class<?>> classes()
	{
		return CLASSES.stream()
			.collect(Collectors.toMap(c -> c.getSimpleName().substring("Model".length()), Function.identity()));
	}
}
