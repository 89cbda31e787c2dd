/*
 * Caps how many data store retrieve tasks for one request run at the same time. Each addTask first
 * takes a permit from a fair semaphore sized by the data storage configuration's
 * maxThreadsPerDataStoreRequest, blocking the caller while all permits are in use. It then hands
 * the wrapped task to the connection bus to run, and a permit is given back only through isDone.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.connections.DataStoreRetrieveAction;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.datastorage.ExecutionContext;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import scala.Option;
import scala.concurrent.duration.Deadline;

public class LimitedExecutor {

	private final ConnectionBusImpl connectionBus;
	private final ExecutionContext executionContext;
	private final Option<Deadline> deadline;
	private final Semaphore available;

	public LimitedExecutor(ConnectionBusImpl connectionBus, ExecutionContext executionContext, Option<Deadline> deadline) {
		this.connectionBus = connectionBus;
		this.executionContext = executionContext;
		this.deadline = deadline;
		// Fairness gives freed permits to waiting callers in the order they arrived.
		this.available = new Semaphore(connectionBus.getDataStorageConfiguration().maxThreadsPerDataStoreRequest(), true);
	}

	public Future<InternalDataTable> addTask(SelectQuery query) throws ConnectionBusException {
		return addTask(new DataStoreRetrieveAction(executionContext, connectionBus.getDataStore(), query, deadline));
	}

	private <V> Future<V> addTask(Callable<V> callable) throws ConnectionBusException {
		try {
			available.acquire();
		} catch (InterruptedException e) {
			// An interrupt while waiting for a permit surfaces as ConnectionBusException, and no
			// task is submitted.
			throw new ConnectionBusException(e);
		}
		FutureTaskImpl<V> impl = new FutureTaskImpl<>(this, callable);
		connectionBus.execute(impl);
		return impl;
	}

	/**
	 * Each call releases one permit, so it must run once per added task; extra calls push the
	 * permit count above the configured maximum.
	 */
	void isDone() {
		available.release();
	}
}
