/*
 * Configures PostgreSQL access for the JDBC connection bus. It supplies the dialect mapper, a DML
 * renderer built on that mapper, a DDL renderer for each data store, and data sources from the
 * PostgreSQL JDBC driver. The regular and admin data sources share the same settings (URL or host
 * and port, credentials, SSL, prepare threshold) and differ only in the database they open. The
 * admin one opens the maintenance database, so createDatabase can read pg_database and issue
 * CREATE DATABASE before the target exists. Query plans and streaming connections are handed to
 * PostgreSQL-specific helpers.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

import scala.Option;

public class PostgreSqlDataStoreConfigurator extends JdbcDataStoreConfigurator {

	/**
	 * The DML renderer is built on this same mapper instance, so this field must be initialised
	 * first, which the field order ensures.
	 */
	private Mapper mapper = new PostgreSqlMapper();
	private IOqlRenderer dmlRenderer = new PostgreSqlRenderer(mapper);
	
	public PostgreSqlDataStoreConfigurator(DatabaseConfiguration configuration, ILogNode logger) {
		super(configuration, logger);
	}

	@Override
	public Mapper getMapper() {
		return mapper;
	}

	@Override
	public IOqlRenderer getDmlRenderer() {
		return dmlRenderer;
	}

	@Override
	public DdlRenderer getDdlRenderer(JdbcDataStore dataStore) {
		return new PostgreSqlDdlRenderer(dataStore);
	}

	private PGSimpleDataSource createDefaultDataSource() {
        // Even the admin data source, which opens a fixed database, requires this name to be set.
        if (configuration.databaseName().isEmpty()) {
            throw new ConnectionBusRuntimeException("Database name is not set.");
        }

        PGSimpleDataSource dataSource = new PGSimpleDataSource();

        // A full JDBC URL, when present, wins over host and port. Otherwise hostName and the right
        // side of portNumber must be present or the Scala get calls throw, and an empty port
        // leaves the driver default.
        if (configuration.jdbcUrl().nonEmpty()) {
            dataSource.setURL(configuration.jdbcUrl().get());
        } else {
            dataSource.setServerName(configuration.hostName().get());
            Option<Object> portNumber = configuration.portNumber().right().get();
			if(portNumber.isDefined()) {
				dataSource.setPortNumber((Integer)portNumber.get());
			}
        }

	    dataSource.setUser(configuration.userName().get());
	    dataSource.setPassword(configuration.password().get());
	    if(configuration.useSsl()) {
	        useSsl(dataSource);
	    }
	    // With this setting, the driver switches a statement to a server-side prepared statement
	    // once it has been executed twice.
	    dataSource.setPrepareThreshold(2);

		return dataSource;
	}
	
    public static void useSsl(PGSimpleDataSource dataSource) {
        dataSource.setSsl(true);
    }

	@Override
    protected DataSource createDataSource() {
        PGSimpleDataSource dataSource = createDefaultDataSource();
        dataSource.setDatabaseName(configuration.databaseName().get());
        return dataSource;
    }

    @Override
	protected DataSource createAdminDataSource() {
    	PGSimpleDataSource dataSource = createDefaultDataSource();
		dataSource.setDatabaseName("postgres");
		return dataSource;
	}

	@Override
    public Connection createStreamingConnection(Connection connection) {
        return new PostgreSqlStreamingConnection(connection);
    }

	@Override
	public void createDatabase() {
		String databaseName = getConfiguration().databaseName().get();
    	String sql = "SELECT datname FROM pg_database ORDER BY datname";
        Connection connection = null;

        try {
            DataSource dataSource = getAdminDataSource();

            connection = dataSource.getConnection();
            Statement stmt = connection.createStatement();
            ResultSet rsDatabases = stmt.executeQuery(sql);

            // A name equal to the target aborts before creation. The ConnectionBusException thrown
            // here is caught below and rewrapped like every other failure.
            while(rsDatabases.next()) {
                String database = rsDatabases.getString(1);
                if(databaseName.equals(database)) {
                    throw new ConnectionBusException("Error occurred. Database '" + databaseName + "' must be created, but it exists already.");
                }
            }

            stmt = connection.createStatement();
            // Double quotes inside a quoted identifier are escaped by doubling them
            stmt.execute("CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + "\" ENCODING 'UTF8'");
            stmt.close();

        } catch (Exception e) {
            throw new ConnectionBusRuntimeException(e);
        } finally {
	        // This also runs after the duplicate-name throw. A failure while closing is dropped so
	        // it cannot replace the exception already propagating.
	        try {
				if (connection != null) {
					connection.close();
				}
			} catch (Throwable ex) {
              // ok to swallow it.
          }
        }
	}

	@Override
	public String getSchemaPattern() {
		return null;
	}

	@Override
	public String queryPlan(Connection connection, QueryStringBuilder queryBuilder, ILogNode logNode) {
    	return PostgresqlQueryPlanExecutor.queryPlan(connection, queryBuilder, logNode);
	}
}
