package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.core.internal.ICore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Provisional (issue 7, for the jdbc data store's owner to replace; the first-commit
 * 001_dravivo/src/main/java/.../JdbcDataStore.java is still out of the build): the members the
 * schema synchronization uses.
 */
public class JdbcDataStore extends JdbcDataStoreBase {

    private final ConnectionManager connectionManager;

    public JdbcDataStore( ICore core
                        , ConnectionBusConfig config
                        , ConnectionManager connectionManager
                        , ConnectionBusCache connectionBusCache
                        , DatabaseProfiler databaseProfiler
                        , Integer logMinDurationQuery
                        , ScheduledThreadPoolExecutor executor
    ) {
        super(core, config, connectionManager, connectionBusCache, databaseProfiler);
        this.connectionManager = connectionManager;
    }

    public Connection getConnection() throws SQLException {
        return connectionManager.getConnection();
    }

    public JdbcDataStoreConfigurator getConfigurator() {
        return connectionManager.getConfigurator();
    }

    public DatabaseConfiguration getConfiguration() {
        return getConfigurator().getConfiguration();
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
