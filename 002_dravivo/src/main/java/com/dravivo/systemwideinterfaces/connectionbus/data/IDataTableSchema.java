/*
 * Column lookup by name and the column count for a result table.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

public interface IDataTableSchema {
    boolean hasColumn(String columnName);

    int getColumnCount();
}
