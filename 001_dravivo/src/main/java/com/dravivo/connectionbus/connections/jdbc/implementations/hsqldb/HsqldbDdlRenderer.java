package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

/**
 * The DDL of HSQLDB (provisional: the model synchronization issue writes its members).
 */
public class HsqldbDdlRenderer extends DdlRenderer {

    private final JdbcDataStore dataStore;

    public HsqldbDdlRenderer(JdbcDataStore dataStore) {
        this.dataStore = dataStore;
    }
}
