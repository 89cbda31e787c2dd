/*
 * Running counts of selects, inserts, updates, deletes and transactions, read as longs.
 */
package com.dravivo.basis.connectionbus;

public interface ConnectionBusStatistics {
    long getSelectCount();

    long getInsertCount();

    long getUpdateCount();

    long getDeleteCount();

    long getTransactionCount();
}
