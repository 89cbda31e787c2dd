package com.dravivo.basis.connectionbus.data;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;

public interface DataRow extends IDataRow {
    DataTableSchema getSchema();

    DataTable getDataTable();

    boolean isAggregateRow();
}
