/*
 * Adds lookups of a column by position or by name, and of a column's position by its name.
 */
package com.dravivo.basis.connectionbus.data;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;

public interface DataTableSchema extends IDataTableSchema {
    int getColumnIndex(String columnName);

    DataColumnSchema getColumnSchema(int index);

    DataColumnSchema getColumnSchema(String columnName);
}
