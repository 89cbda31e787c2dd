/*
 * Callback that computes a T from JDBC DatabaseMetaData and a JdbcDataStore, passing on any
 * SQLException.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public interface Executor<T>
{
    T execute(DatabaseMetaData metadata, JdbcDataStore dataStore) throws SQLException;
}
