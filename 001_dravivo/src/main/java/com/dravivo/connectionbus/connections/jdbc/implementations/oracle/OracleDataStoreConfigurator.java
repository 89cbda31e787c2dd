/*
 * Configures Oracle as a JDBC data store: it supplies the Oracle mapper, DML and DDL renderers, a
 * thin-driver DataSource and a streaming connection wrapper. The mapper and DML renderer are built
 * once per configurator and share the same mapper instance. The data source is built from a full
 * JDBC URL if one is configured, otherwise from host, port, database and service name. The schema
 * used for metadata is the connecting user's name, looked up once and cached. Creating a database,
 * an admin data source and query plans are not provided for Oracle.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import scala.Option;
import scala.collection.JavaConverters;

public class OracleDataStoreConfigurator extends JdbcDataStoreConfigurator {

	private String schemaPattern;
	private Mapper mapper = new OracleMapper();
	/**
	 * The renderer is built with the mapper from the line above, which works only because field
	 * initializers run in declaration order.
	 */
	private IOqlRenderer dmlRenderer = new OracleRenderer(mapper);
	
	public OracleDataStoreConfigurator(DatabaseConfiguration databaseConfiguration, ILogNode log) {
		super(databaseConfiguration, log);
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
	public DdlRenderer getDdlRenderer(JdbcDataStore nativeDataStore) {
		return new OracleDdlRenderer(nativeDataStore);
	}
	
	@Override
	protected DataSource createDataSource() {
		OracleDataSource dataSource;
		try {
			dataSource = new OracleDataSource();
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		}
		dataSource.setDriverType("thin");
		// A configured JDBC URL takes precedence; host name, port, database and service name are
		// only read when no URL is set, and host name must then be present or get() throws.
		if(configuration.jdbcUrl().isEmpty()) {
			dataSource.setServerName(configuration.hostName().get());
			// The port is held in an Either; only its right side is read here, as an optional
			// integer, and the port is left unset when it is empty.
			Option<Integer> integerOption = (Option) configuration.portNumber().right().get();
			if (integerOption.isDefined()) {
				dataSource.setPortNumber(integerOption.get());
			}
			if(configuration.databaseName().isDefined()) {
				dataSource.setDatabaseName(configuration.databaseName().get());
			}
			if(configuration.oracleServiceName().isDefined()) {
				dataSource.setServiceName(configuration.oracleServiceName().get());
			}
		} else {
			dataSource.setURL(configuration.jdbcUrl().get());
		}
		// User name and password are required in both branches; get() throws if either option is
		// empty.
		dataSource.setUser(configuration.userName().get());
		dataSource.setPassword(configuration.password().get());
		
		
		Properties properties = new Properties();
		properties.setProperty("SetFloatAndDoubleUseBinary","true");
		
		try {
			dataSource.setConnectionProperties(properties);
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Unable to set property 'SetFloatAndDoubleUseBinary'", e);
		}

		return dataSource;
	}
	
	@Override
	protected DataSource createAdminDataSource() {
		return null;
	}
	
	@Override
	public Connection createStreamingConnection(Connection baseConnection) {
		return new OracleStreamingConnection(baseConnection);
	}
	
	@Override
	public void createDatabase() {
		throw new UnsupportedOperationException("A new database cannot be generated automatically for Oracle.");
	}

	@Override
	public String getSchemaPattern() {
		// The schema is the connecting user's name, fetched on first call through a fresh
		// connection and cached, so later calls open no connection.
		if(schemaPattern == null) {
			Connection connection = null;
			try {
				connection = getDataSource().getConnection();
				schemaPattern = connection.getMetaData().getUserName();
			} catch (SQLException e) {
				throw new ConnectionBusRuntimeException("Cannot create a database connection", e);
			} finally {
				if (connection != null) {
					try {
						// Errors while closing are dropped, so they neither mask a lookup failure
						// nor discard a schema already read.
						connection.close();
					} catch (SQLException e) {
					}
				}
			}
		}
		return schemaPattern;
	}

	@Override
	public String queryPlan(Connection connection, QueryStringBuilder queryBuilder, ILogNode log) {
		return "Query plans for Oracle database are not supported at the moment.";
	}
	
	@Override
	public List<SQLCommand> getPreanalysisMigrationCommands(JdbcDataStore nativeDataStore, Version versionToMigrateFrom) {
		// Stores older than version 2 get only the association primary key index repair commands;
		// the base class commands are returned for version 2 and later.
		if(versionToMigrateFrom.compareTo(Version.parse("2")) < 0) {
			return JavaConverters.seqAsJavaListConverter(new AssociationPrimaryKeyIndexRepair(nativeDataStore).commands()).asJava();
		}
		return super.getPreanalysisMigrationCommands(nativeDataStore, versionToMigrateFrom);
	}
	
}
