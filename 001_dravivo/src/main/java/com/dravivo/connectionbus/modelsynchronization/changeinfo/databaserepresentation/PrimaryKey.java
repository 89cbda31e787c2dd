/*
 * Holds the columns of a table's primary key in insertion order, together with an optional Index
 * that backs it, and prints them as an indented block.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKey {

    private final List<Column> columns = new ArrayList<>();
    /**
     * Stays null until setIndex is called.
     */
    private Index index;

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Index getIndex() {
        return index;
    }

    public void setIndex(Index index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes one "column name:" line per column, one tab deeper than the heading; with no columns,
     * only the heading is written.
     */
    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("PRIMARY KEY");
        space++;
        for (Column column : columns) {
            WhiteSpaceUtil.addNewLineWithTabs(text, space).append("column name: ").append(column.getColumnName());
        }
        return text.toString();
    }
}
