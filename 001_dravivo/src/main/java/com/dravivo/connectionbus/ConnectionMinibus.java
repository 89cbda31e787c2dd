/*
 * OSGi component that receives a log node and two configurations through its reference setters and
 * uses them to build connection managers. Each manager is given loadJdbcDataStoreConfigurator as a
 * function, so it can turn any database configuration into the configurator for that
 * configuration's DBMS. Both public methods read fields that only the setters fill, so they rely
 * on the references having been injected first.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.configuration.MainDatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DbmsType;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SqlServerDataStoreConfigurator;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Gives the connection bus its connections: a connection manager on the main database, and the
 * configurator of the DBMS a database configuration names.
 */
@Component(service = ConnectionMinibus.class)
public class ConnectionMinibus {

    /**
     * Log node named ConnectionBus, handed to every manager and configurator built here.
     */
    private ILogNode logger;
    private MainDatabaseConfiguration mainDatabaseConfiguration;
    /**
     * Only its JDBC login timeout is read here.
     */
    private DataStorageConfiguration dataStorageConfiguration;

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logger = logManager.getLogNode("ConnectionBus");
    }

    @Reference
    public void setMainDatabaseConfiguration(MainDatabaseConfiguration mainDatabaseConfiguration) {
        this.mainDatabaseConfiguration = mainDatabaseConfiguration;
    }

    @Reference
    public void setDataStorageConfiguration(DataStorageConfiguration dataStorageConfiguration) {
        this.dataStorageConfiguration = dataStorageConfiguration;
    }

    /**
     * A new manager on every call: the connection bus shuts its manager down with itself and asks
     * for a new one when it starts again.
     */
    public ConnectionManager connectionManager() {
        // The method reference lets the manager ask for a configurator later, for whatever
        // database configuration it holds, instead of receiving one fixed configurator now.
        return new ConnectionManager(this::loadJdbcDataStoreConfigurator, mainDatabaseConfiguration,
                dataStorageConfiguration.jdbcLoginTimeout(), logger);
    }

    public JdbcDataStoreConfigurator loadJdbcDataStoreConfigurator(DatabaseConfiguration configuration) {
        // An unknown DatabaseType setting is held as a string rather than a DbmsType.
        Object dbmsType = configuration.dbmsType().isDefined() ? configuration.dbmsType().get() : null;
        // The instanceof test covers two cases: null when no type is set, and any value that is
        // not the enum. For example, a string setting 'X' gives the message Database type 'X' is
        // not supported.
        if (!(dbmsType instanceof DbmsType)) {
            throw new ConnectionBusRuntimeException(dbmsType == null ? "No database type is configured."
                    : "Database type '" + dbmsType + "' is not supported.");
        }
        switch ((DbmsType) dbmsType) {
            case HSQLDB:
                return new HsqldbDataStoreConfigurator(configuration, logger);
            case POSTGRESQL:
                return new PostgreSqlDataStoreConfigurator(configuration, logger);
            case ORACLE:
                return new OracleDataStoreConfigurator(configuration, logger);
            case SQLSERVER:
                return new SqlServerDataStoreConfigurator(configuration, logger);
            // Reached by a DbmsType constant other than the four handled above; the message is the
            // same as the one for unknown strings.
            default:
                throw new ConnectionBusRuntimeException("Database type '" + dbmsType + "' is not supported.");
        }
    }
}
