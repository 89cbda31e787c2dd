package com.dravivo.webui.reporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a data set as columns: the values of each column by its name, the types of the
 * columns and the number of rows of the whole result (beyond the page it holds).
 */
public class DataSetResult {
	private final Map<String, List<Object>> columnValues;
	private final List<ColumnType> columnTypes = new ArrayList<>();
	private long totalResultCount;

	public DataSetResult(Map<String, List<Object>> columnValues) {
		this.columnValues = columnValues;
	}

	public List<Object> getData(String columnName) {
		return columnValues.get(columnName);
	}

	public void setColumnValues(String columnName, List<Object> values) {
		columnValues.put(columnName, values);
	}

	public List<ColumnType> getColumnTypes() {
		return columnTypes;
	}

	public void addColumnType(ColumnType columnType) {
		columnTypes.add(columnType);
	}

	public long getTotalResultCount() {
		return totalResultCount;
	}

	public void setTotalResultCount(long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}
}
