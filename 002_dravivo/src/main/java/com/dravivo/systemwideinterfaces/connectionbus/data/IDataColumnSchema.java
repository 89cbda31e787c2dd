/*
 * Describes one column: its name, its position and whether it is a primary key.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data;

public interface IDataColumnSchema {
    String getName();

    int getIndex();

    boolean isPrimaryKey();
}
