package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.StreamingConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection of a lock-for-update transaction on HSQLDB: it runs at REPEATABLE READ, so rows
 * read stay locked until the transaction ends, and gets its former isolation level back when it is
 * closed.
 */
public class HsqldbRepeatableReadConnection extends StreamingConnection {

    private final int previousIsolation;

    public HsqldbRepeatableReadConnection(Connection connection) {
        super(connection);
        try {
            previousIsolation = connection.getTransactionIsolation();
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    @Override
    public void close() throws SQLException {
        if (!isClosed()) {
            try {
                // The isolation level can only change outside a transaction.
                if (!getDelegate().getAutoCommit()) {
                    getDelegate().rollback();
                }
                getDelegate().setTransactionIsolation(previousIsolation);
            } finally {
                super.close();
            }
        } else {
            super.close();
        }
    }
}
