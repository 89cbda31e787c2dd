package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.requests.types.StoreRequest;
import com.dravivo.datastorage.ExecutionContext;

import java.sql.Connection;

/**
 * A store request as the data store executes it: the context it runs in, its timeout and, when
 * it must run in its own transaction, the connection that transaction holds.
 */
public interface InternalStoreRequest extends StoreRequest {

    /**
     * True when all tables of the request must be stored in one database transaction.
     */
    boolean mustUseTransaction();

    /**
     * The connection of the request's own transaction; null until one is taken.
     */
    Connection getConnection();

    void setConnection(Connection connection);

    /**
     * In seconds; 0 means no limit.
     */
    int getQueryTimeout();

    void setQueryTimeout(int queryTimeout);

    ExecutionContext getExecutionContext();

    void setExecutionContext(ExecutionContext executionContext);
}
