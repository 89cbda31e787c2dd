/*
 * Holds the outcome of a series query. The row lists given to the constructor are the only field
 * set there. Interval descriptives, aggregate rows, the total result count and the column types
 * are filled in afterwards through setters. Until then the lists and column fields stay null and
 * the count stays zero.
 */
package com.dravivo.webui.reporting.generation;

import com.dravivo.webui.reporting.ColumnType;

import java.util.List;

public class SeriesDataResult {
    /**
     * One inner list per row. Getters hand back this reference directly, not a copy.
     */
    private List<List<? extends Object>> seriesDataList;
    private List<? extends Object> intervalDescriptives;
    private List<Integer> aggregateRows;
    private long totalResultCount;
    private List<ColumnType> seriesColumns;
    private ColumnType intervalColumn;

    /**
     * The caller must set every other field separately; nothing here derives them from the rows.
     */
    public SeriesDataResult(List<List<? extends Object>> result) {
        this.seriesDataList = result;
    }

    public List<Integer> getAggregateRows() {
        return aggregateRows;
    }

    public void setAggregateRows(List<Integer> aggregateRows) {
        this.aggregateRows = aggregateRows;
    }

    public List<List<? extends Object>> getSeriesDataList() {
        return seriesDataList;
    }

    public final List<? extends Object> getIntervalDescriptives() {
        return intervalDescriptives;
    }

    public final void setIntervalDescriptives(List<? extends Object> intervalDescriptives) {
        this.intervalDescriptives = intervalDescriptives;
    }

    public long getTotalResultCount() {
        return totalResultCount;
    }

    public void setTotalResultCount(long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    public List<ColumnType> getSeriesColumns() {
        return seriesColumns;
    }

    public void setSeriesColumns(List<ColumnType> seriesColumns) {
        this.seriesColumns = seriesColumns;
    }

    public ColumnType getIntervalColumn() {
        return intervalColumn;
    }

    public void setIntervalColumn(ColumnType intervalColumn) {
        this.intervalColumn = intervalColumn;
    }

}
