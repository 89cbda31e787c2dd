/*
 * A result table whose rows can be listed or iterated directly, with their count and schema.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import java.util.List;

public interface IDataTable extends Iterable<IDataRow> {
    List<? extends IDataRow> getRows();

    int getRowCount();

    IDataTableSchema getSchema();
}
