/*
 * Walks the documents of each given module once, in the constructor, and gathers them into three
 * collections that the getters return as they are, not as copies: grids keyed by their id, basic
 * reports and charts together as widgets, and report parameters. WebUI builds a new Navigation on
 * each call, so it reflects the model as loaded at that moment.
 */
package com.dravivo.webui.internal;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.webui.model.forms.ModelGrid;
import com.dravivo.webui.model.forms.ModelWidget;
import com.dravivo.webui.model.reports.ModelBasicReport;
import com.dravivo.webui.model.reports.ModelReportChart;
import com.dravivo.webui.model.reports.ModelReportParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The grids, reports and report parameters among the documents of the modules.
 */
public class Navigation {
	/**
	 * A later grid with an id already present replaces the earlier one, and the map keeps the
	 * order in which ids were first put.
	 */
	private final Map<UUID, ModelGrid> grids = new LinkedHashMap<>();
	private final List<ModelWidget> reports = new ArrayList<>();
	private final List<ModelReportParameter> reportParameters = new ArrayList<>();

	public Navigation(List<ModelModule> modules) {
		for (ModelModule module : modules) {
			module.getDocuments(ModelGrid.class).forEach(grid -> grids.put(grid.getId(), grid));
			reports.addAll(module.getDocuments(ModelBasicReport.class));
			reports.addAll(module.getDocuments(ModelReportChart.class));
			reportParameters.addAll(module.getDocuments(ModelReportParameter.class));
		}
	}

	public Map<UUID, ModelGrid> getGrids() {
		return grids;
	}

	public List<ModelWidget> getReports() {
		return reports;
	}

	public List<ModelReportParameter> getReportParameters() {
		return reportParameters;
	}
}
