package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.connections.jdbc.StreamingConnection;

import java.sql.Connection;

/**
 * HSQLDB runs in-process and reads results in chunks on any connection, so nothing is changed.
 */
public class HsqldbStreamingConnection extends StreamingConnection {

    public HsqldbStreamingConnection(Connection connection) {
        super(connection);
    }
}
