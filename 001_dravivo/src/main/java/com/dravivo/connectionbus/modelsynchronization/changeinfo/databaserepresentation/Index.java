/*
 * In-memory description of a database index: its owning table, its name and its columns in the
 * order they were added, with an indented text dump.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.ArrayList;
import java.util.List;

public class Index {

    private final Table table;
    private final String name;
    /**
     * Keeps insertion order; getColumns returns this list itself, so anything a caller adds to it
     * changes the index.
     */
    private final List<IndexColumn> columns = new ArrayList<>();

    public Index(Table table, String name) {
        this.table = table;
        this.name = name;
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public List<IndexColumn> getColumns() {
        return columns;
    }

    public void addColumn(IndexColumn column) {
        columns.add(column);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Writes "INDEX" at the given depth, then the name and each column one level deeper. For
     * example, depth 0 gives "INDEX", a new line, one tab and "index name: " followed by the name.
     * Each column adds its own tabs through column.toString(space).
     */
    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("INDEX");
        space++;
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("index name: ").append(getName());
        for (IndexColumn column : columns) {
            WhiteSpaceUtil.addNewLine(text).append(column.toString(space));
        }
        return text.toString();
    }
}
