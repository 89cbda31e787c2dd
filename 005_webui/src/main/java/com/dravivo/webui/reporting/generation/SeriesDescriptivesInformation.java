package com.dravivo.webui.reporting.generation;

import com.dravivo.webui.reporting.register.Report;
import com.dravivo.webui.reporting.register.SeriesDefinition;

import java.util.ArrayList;
import java.util.List;

public class SeriesDescriptivesInformation {
	
	/**
	 * 
	 * @param report
	 * @return List of descriptive fields that are not shown as label/category descriptors of data points, but are listed in data tables.
	 * Captions of these fields should be used as headers.
	 */
	public static List<String> getSeriesDescriptives(Report report) {
		List<SeriesDefinition> seriesDefinitions = report.getSeriesDefinitions();
		
        List<String> descriptiveSeries = new ArrayList<>(seriesDefinitions.size());
        // Only definitions whose isDescriptive() is false are collected, in definition order.
        // String.valueOf turns a null caption key into the text "null".
        for (SeriesDefinition seriesdefinition : seriesDefinitions) {
            if (!seriesdefinition.isDescriptive()) {
            	descriptiveSeries.add(String.valueOf(seriesdefinition.getI18NCaptionKey()));
            }
        }
        return descriptiveSeries;
	}
}
