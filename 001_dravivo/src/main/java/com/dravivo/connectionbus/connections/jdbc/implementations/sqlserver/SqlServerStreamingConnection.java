package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection;

import java.sql.Connection;

/**
 * The SQL Server driver buffers responses adaptively by default and so reads large results as
 * they are fetched; nothing is changed.
 */
public class SqlServerStreamingConnection extends StreamingConnection {

    public SqlServerStreamingConnection(Connection connection) {
        super(connection);
    }
}
