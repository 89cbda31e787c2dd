/*
 * A row that is both an IDataRow and a storage Row, linked to its table and schema, and possibly
 * an aggregate row.
 */
package com.dravivo.basis.connectionbus.data;

import com.dravivo.datastorage.Row;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;

public interface DataRow extends IDataRow, Row {
    DataTableSchema getSchema();

    DataTable getDataTable();

    boolean isAggregateRow();
}
