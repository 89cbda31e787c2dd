/*
 * Holds a report's title, axis labels, series definitions, aggregate actions, its OQL query, and,
 * per object parameter, the primitive name to show. The lists and the map are created on first add
 * and are null until then. Parameter lookups go through the OQL query, so setOQLQuery has to be
 * called before getInputParameters.
 */
package com.dravivo.webui.reporting.register;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report {
	private String title;
	private String xAxisLabel;
	private String yAxisLabel;
	private List<SeriesDefinition> seriesDefinitions;
	private List<AggregateAction> aggregateActions;
	private OQLQuery oqlQuery;
	// map: parameter name -> primitive name to show
	private Map<String, String> objectParameterPrimitiveNamesToShow;

	public Report() {
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getXAxisLabel() {
		return xAxisLabel;
	}

	public final void setXAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	public final String getYAxisLabel() {
		return yAxisLabel;
	}

	public final void setYAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}

	/**
	 * Delegates to the OQL query and returns null when it has no input parameters.
	 */
	public final Collection<ParameterInfo> getInputParameters() {
		if (this.oqlQuery.getInputParameters() != null) {
			return this.oqlQuery.getInputParameters();
		} else {
			return null;
		}
	}

	public final List<SeriesDefinition> getSeriesDefinitions() {
		return this.seriesDefinitions;
	}

	public final void addSeriesDefinition(SeriesDefinition info) {
		if (seriesDefinitions == null) {
			this.seriesDefinitions = new ArrayList<SeriesDefinition>();
		}
		this.seriesDefinitions.add(info);
	}

	public final List<AggregateAction> getAggregateActions() {
		return this.aggregateActions;
	}

	public final void addAggregateAction(AggregateAction info) {
		if (aggregateActions == null) {
			this.aggregateActions = new ArrayList<AggregateAction>();
		}
		this.aggregateActions.add(info);
	}

	public void setOQLQuery(OQLQuery query) {
		this.oqlQuery = query;
	}

	public OQLQuery getOQLQuery() {
		return this.oqlQuery;
	}

	public void addObjectParameterPrimitiveNamesToShow(String paramName,
			String primitiveNamesToShow) {
		if (this.objectParameterPrimitiveNamesToShow == null) {
			this.objectParameterPrimitiveNamesToShow = new HashMap<String, String>();
		}
		// A second entry for the same parameter name overwrites the first.
		this.objectParameterPrimitiveNamesToShow.put(paramName,
				primitiveNamesToShow);
	}

	/**
	 * ObjectSecurity uses this value both as the caption column and as the sort key; null means no
	 * object list is built.
	 */
	public String getObjectParameterPrimitiveNamesToShow(String paramName) {
		if (this.objectParameterPrimitiveNamesToShow != null) {
			return this.objectParameterPrimitiveNamesToShow.get(paramName);
		}
		return null;
	}
}
