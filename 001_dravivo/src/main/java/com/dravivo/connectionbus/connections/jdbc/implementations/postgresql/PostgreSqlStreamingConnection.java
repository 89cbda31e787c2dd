package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.StreamingConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The PostgreSQL driver fetches a result in chunks of the fetch size only inside a transaction, so
 * auto-commit is off while the connection streams and back on when it is closed.
 */
public class PostgreSqlStreamingConnection extends StreamingConnection {

    public PostgreSqlStreamingConnection(Connection connection) {
        super(connection);
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    @Override
    public void close() throws SQLException {
        if (!isClosed()) {
            try {
                getDelegate().rollback();
                getDelegate().setAutoCommit(true);
            } finally {
                super.close();
            }
        } else {
            super.close();
        }
    }
}
