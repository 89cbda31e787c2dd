/*
 * A table whose overrides narrow rows and schema to this package's types; it also reports a total
 * row count as a long.
 */
package com.dravivo.basis.connectionbus.data;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;

import java.util.List;

public interface DataTable extends IDataTable {
    @Override
    List<? extends DataRow> getRows();

    @Override
    DataTableSchema getSchema();

    long getTotalRowCount();
}
