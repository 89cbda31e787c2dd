/*
 * Reports select, insert, update, delete and transaction counts through the
 * ConnectionBusStatistics interface. The counters are static, so every instance reports the same
 * process-wide totals. AtomicLong lets concurrent readers and updaters share them without locking.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBusStatistics;

import java.util.concurrent.atomic.AtomicLong;

public class InternalConnectionBusStatistics implements ConnectionBusStatistics {

	public static AtomicLong COUNT_SELECTS = new AtomicLong(0L);
	
	public static AtomicLong COUNT_INSERTS = new AtomicLong(0L);
	
	public static AtomicLong COUNT_UPDATES = new AtomicLong(0L);
	
	public static AtomicLong COUNT_DELETES = new AtomicLong(0L);
	
	public static AtomicLong COUNT_TRANSACTIONS = new AtomicLong(0L);
	
	/**
	 * Each getter returns a single atomic read, so values taken by separate getters may come from
	 * different moments.
	 */
	@Override
	public long getSelectCount() {
		return COUNT_SELECTS.get();
	}

	@Override
	public long getInsertCount() {
		return COUNT_INSERTS.get();
	}

	@Override
	public long getUpdateCount() {
		return COUNT_UPDATES.get();
	}

	@Override
	public long getDeleteCount() {
		return COUNT_DELETES.get();
	}

	@Override
	public long getTransactionCount() {
		return COUNT_TRANSACTIONS.get();
	}
}
