package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.internal.ICore;

/**
 * Provisional (issue 7, for the jdbc data store's owner to replace): the members the schema
 * synchronization uses.
 */
public abstract class JdbcDataStoreBase {

    private final ICore core;
    private final ConnectionManager connectionManager;

    protected JdbcDataStoreBase(ICore core, ConnectionBusConfig config, ConnectionManager connectionManager,
                                ConnectionBusCache connectionBusCache, DatabaseProfiler databaseProfiler) {
        this.core = core;
        this.connectionManager = connectionManager;
    }

    public ICore getCore() {
        return core;
    }

    public Mapper getMapper() {
        return connectionManager.getConfigurator().getMapper();
    }

    public IOqlRenderer getQueryRenderer() {
        return connectionManager.getConfigurator().getDmlRenderer();
    }
}
