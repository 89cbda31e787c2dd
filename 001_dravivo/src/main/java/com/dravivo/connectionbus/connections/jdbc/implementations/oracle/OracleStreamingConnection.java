package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection;

import java.sql.Connection;

/**
 * The Oracle driver reads results in chunks of the fetch size on any connection, so nothing is
 * changed.
 */
public class OracleStreamingConnection extends StreamingConnection {

    public OracleStreamingConnection(Connection connection) {
        super(connection);
    }
}
