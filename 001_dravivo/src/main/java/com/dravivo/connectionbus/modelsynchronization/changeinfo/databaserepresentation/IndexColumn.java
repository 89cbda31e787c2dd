/*
 * Pairs a column with the sort direction it has inside an index, and both are fixed at
 * construction. Because it holds the Column object itself, toString shows the column's current
 * name, so a rename made through Table.changeColumnName also shows up here.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

/**
 * Represents a column of a database index.
 */
public class IndexColumn {

    private final SortDirection sortDirection;
    private final Column column;

    public IndexColumn(Column column, SortDirection sortDirection) {
        this.column = column;
        this.sortDirection = sortDirection;
    }

    public Column getColumn() {
        return column;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("INDEXCOLUMN");
        space++;
        // Prints only the referenced column's name, not the full column dump.
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("attribute column name: ").append(getColumn()
                .getColumnName());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("sort direction: ").append(getSortDirection());
        return text.toString();
    }
}
