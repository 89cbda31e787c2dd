package com.dravivo.connectionbus.data;

/**
 * One column of a row: its value together with the row's access flags for that column.
 */
public interface InternalDataRowCell {

    Object value();

    boolean readAccess();

    boolean writeAccess();
}
