package com.dravivo.connectionbus.connections.jdbc.executionmanagement;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.datastorage.TransactionContext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import scala.Option;

/**
 * Releases the statement and connection of a result that is still being read, such as a binary
 * stream, once the reader is done. Only the first close acts.
 */
public class ConnectionCloser {

    private final Option<TransactionContext> transactionContext;
    private final JdbcDataStore dataStore;
    private final Connection connection;
    private final Statement statement;
    private final AtomicBoolean closed = new AtomicBoolean();

    public ConnectionCloser(Option<TransactionContext> transactionContext, JdbcDataStore dataStore, Connection connection, Statement statement) {
        this.transactionContext = transactionContext;
        this.dataStore = dataStore;
        this.connection = connection;
        this.statement = statement;
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            dataStore.closeConnection(transactionContext, connection, statement);
        }
    }

    public boolean isClosed() {
        return closed.get();
    }
}
