/*
 * Wraps one data store retrieval as a Callable so it can be handed to an executor and run later or
 * on another thread. The execution context, JDBC store, select query and optional deadline are
 * captured at construction. call() passes them unchanged to JdbcDataStore.retrieve and returns its
 * table, letting any exception propagate to the caller.
 */
package com.dravivo.connectionbus.connections;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.datastorage.ExecutionContext;

import java.util.concurrent.Callable;

import scala.Option;
import scala.concurrent.duration.Deadline;

/**
 * DataStoreRetrieveAction is a callable implementation for retrieving data from a data store.
 *
 */
public class DataStoreRetrieveAction implements Callable<InternalDataTable> {
    
    private final ExecutionContext context;
    private final JdbcDataStore datastore;
    private final SelectQuery sql;
    /**
     * Optional deadline, where None means no deadline is passed to the store.
     */
    private final Option<Deadline> fETWTime;
    
    public DataStoreRetrieveAction(ExecutionContext context, JdbcDataStore datastore, SelectQuery sql, Option<Deadline> fETWTime) {
        this.context = context;
        this.datastore = datastore;
        this.sql = sql;
        this.fETWTime = fETWTime;
    }
    
    @Override
    public InternalDataTable call() throws Exception {
    	return this.datastore.retrieve(this.context, this.sql, this.fETWTime);
    }
    
    /**
     * Shows the context and query, for use in log and error messages about the queued action.
     */
    @Override
    public String toString() {
    	return "[DataStoreRetrieveAction:: Context:"+this.context+" SQL: ["+this.sql+"]]";
    }

}
