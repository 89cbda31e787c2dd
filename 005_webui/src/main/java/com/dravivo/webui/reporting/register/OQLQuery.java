/*
 * Holds a named query text with its module name, an action flag, and two lazily created,
 * insertion-ordered maps: input parameters keyed by their own name and output column types keyed
 * by column name.
 */
package com.dravivo.webui.reporting.register;

import com.dravivo.webui.reporting.ColumnType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class OQLQuery {
	private String moduleName;
	private String name;
	private String text;
	private boolean isAction;

	private Map <String, ParameterInfo> inputParameters;
	private Map <String, ColumnType> columns;

	public OQLQuery(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	public final String getName() {
		return name;
	}

	public final void addInputParameter(ParameterInfo info) {
		if (inputParameters == null) {
			inputParameters = new LinkedHashMap <String, ParameterInfo> ();
		}
		// Adding a parameter whose name is already present replaces the earlier one but keeps its
		// original position in the order.
		inputParameters.put(info.getName(), info);
	}

	// Returns null if no input parameters exist.
	public final Collection <ParameterInfo> getInputParameters() {
		if (inputParameters != null) {
			// Returns the map's live values view, so parameters added later show up in it.
			return inputParameters.values();
		}
		return null;
	}

	public final ParameterInfo getParameterInfo(String name) {
		if (inputParameters != null) {
			return inputParameters.get(name);
		}
		return null;
	}

	public boolean isAction() {
		return isAction;
	}

	public void setAction(boolean isAction) {
		this.isAction = isAction;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Gets the type of the given output column, or null if it is unknown.
	 */
	public ColumnType getColumnType(String columnName){
		// Null both when no column was ever added and when this column name is unknown.
		return columns != null ? columns.get(columnName) : null;
	}

	public void addColumn(String columnName,ColumnType type){
		if(columns == null){
			columns = new LinkedHashMap <String, ColumnType> ();
		}
		columns.put(columnName, type);
	}
}
