/*
 * Declares one result row. Columns are found by name or index, read access is checked per index,
 * and values are read through a context by name, index or column schema, or as the primary key.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface IDataRow {
    boolean hasColumn(String columnName);

    int getColumnIndex(String columnName);

    boolean hasReadAccess(int index);

    <T> T getValue(IContext context, String columnName);

    <T> T getValue(IContext context, int index);

    <T> T getValue(IContext context, IDataColumnSchema columnSchema);

    <T> T getPrimaryKeyValue();
}
