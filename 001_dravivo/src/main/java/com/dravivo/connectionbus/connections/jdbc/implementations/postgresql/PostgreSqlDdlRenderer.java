package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

/**
 * The DDL of PostgreSQL (provisional: the model synchronization issue writes its members).
 */
public class PostgreSqlDdlRenderer extends DdlRenderer {

    private final JdbcDataStore dataStore;

    public PostgreSqlDdlRenderer(JdbcDataStore dataStore) {
        this.dataStore = dataStore;
    }
}
