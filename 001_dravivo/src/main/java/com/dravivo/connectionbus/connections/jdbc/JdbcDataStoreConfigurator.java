/*
 * Base for a database dialect. Subclasses supply the raw and admin data sources, the Mapper, the
 * DML and DDL renderers, database creation and query plans. This class validates the configuration
 * and wraps the raw data source in a commons-dbcp2 connection pool. initialize must run once
 * before getDataSource, getAdminDataSource or getObjectPool return anything but null, and
 * ConnectionManager calls it in its constructor. Hooks for system tables, setup and migration
 * commands and the default isolation level return empty values that subclasses may override.
 * resetPool, invalidateConnection and shutdown act on the same pool and do nothing before it
 * exists.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DataSourceConnectionFactory;
import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import scala.Enumeration;
import scala.Option;

public abstract class JdbcDataStoreConfigurator {
    /**
     * Assigned in setupAndGetConnectionPoolingDataSource; it stays null until initialize runs,
     * which is what the null checks below guard against.
     */
    private ObjectPool<PoolableConnection> objectPool;
    private DataSource nonPoolableDataSource;
    private DataSource dataSource;
    private DataSource adminDataSource;
    private final ILogNode logger;
    protected final DatabaseConfiguration configuration;
    /**
     * The value getFetchSize returns unless a subclass overrides it.
     */
    private static final int FETCH_SIZE = 1_000;

    protected JdbcDataStoreConfigurator(DatabaseConfiguration configuration, ILogNode logger) {
        // validate runs during construction, so a subclass override runs before the subclass's own
        // fields are set; a missing setting fails construction with ConnectionBusRuntimeException.
        this.configuration = validate(configuration);
        this.logger = logger;
    }

    protected DatabaseConfiguration validate(DatabaseConfiguration configuration) {
        // Either a JDBC URL or a host is enough; validation fails only when both are empty.
        if (configuration.jdbcUrl().isEmpty() && configuration.host().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseHost have no value.");
        }

        if (configuration.userName().isEmpty())
            throw new ConnectionBusRuntimeException("DatabaseUserName has no value.");

        if (configuration.password().isEmpty())
            throw new ConnectionBusRuntimeException("DatabasePassword has no value.");

        return configuration;
    }

    public void initialize(int connectionTimeout) {
        // Order matters: the login timeout is set on the raw data source, which must exist first,
        // and the pool is built last on top of getNonPoolableDataSource.
        nonPoolableDataSource = createDataSource();
        setJdbcLoginTimeout(connectionTimeout);
        adminDataSource = createAdminDataSource();
        dataSource = setupAndGetConnectionPoolingDataSource();
    }

    private void setJdbcLoginTimeout(int mxConnectionTimeout) {
        try {
            // the loginTimeout should be in seconds, and connectionTimeout is in millis
            int loginTimeout = (mxConnectionTimeout + 999) / 1000;
            // Rounds up: 1500 ms gives (1500 + 999) / 1000 = 2 s, and 1 ms gives 1 s, so a
            // sub-second timeout does not become 0; 0 stays 0.
            nonPoolableDataSource.setLoginTimeout(loginTimeout);
        } catch (SQLException e) {
            // A driver that refuses the timeout only causes a warning; initialization goes on.
            logger.warn("Failed to set login timeout on JDBC DataSource", e);
        }

    }

    public abstract Mapper getMapper();

    public abstract IOqlRenderer getDmlRenderer();

    public abstract DdlRenderer getDdlRenderer(JdbcDataStore jdbcDataStore);

    protected abstract DataSource createDataSource();

    protected abstract DataSource createAdminDataSource();

    public void resetPool() {
        if (objectPool != null) {
            try {
                // GenericObjectPool.clear destroys idle connections; borrowed ones are not
                // affected.
                objectPool.clear();
            } catch (Exception e) {
                logger.error("Error occurred on clearing the JDBC connection pool.", e);
            }
        }
    }

    public Option<Integer> getDefaultTransactionIsolation() {
        return Option.empty();
    }

    public Connection upgradeConnection(Connection connection, Enumeration.Value transactionIsolation) {
        // Identity comparison works because Scala Enumeration values are single instances.
        // Streaming wraps the connection. LockForUpdate goes through a hook that returns the
        // connection unchanged by default, and any other level also keeps it as it is.
        if (transactionIsolation == TransactionIsolationLevel.Streaming())
            return createStreamingConnection(connection);

        if (transactionIsolation == TransactionIsolationLevel.LockForUpdate())
            return createLockForUpdateConnection(connection);

        return connection;
    }

    protected Connection createStreamingConnection(Connection connection) {
        return new StreamingConnection(connection);
    }

    protected Connection createLockForUpdateConnection(Connection connection) {
        return connection;
    }

    public abstract void createDatabase();

    public List<Table> getSystemTables() {
        return Collections.emptyList();
    }

    public List<Function<Table, Column>> getSystemVersionTableColumns() {
        return Collections.emptyList();
    }

    public List<SQLCommand> getInitialDatabaseCommands(DataStorageConfiguration dataStorageConfiguration) {
        return Collections.emptyList();
    }

    public void postInitialize() { }

    public List<SQLCommand> getPreanalysisMigrationCommands(JdbcDataStore jdbcDatastore,
                                                            Version connectionBusVersion) {
        return Collections.emptyList();
    }

    public Collection<SQLCommand> getPresynchronizationCommands(JdbcDataStore jdbcDatastore,
                                                                 Version connectionBusVersion,
                                                                 MappingModel expectedMappingModel) {
        return Collections.emptyList();
    }

    public void invalidateConnection(Connection connection) {
        if (objectPool != null) {
            try {
                if (!connection.isClosed()) {
                    // The streaming wrapper is removed first, so the cast below sees the dbcp2
                    // wrapper.
                    if (connection instanceof StreamingConnection) {
                        connection = ((StreamingConnection) connection).getDelegate();
                    }

                    // PoolingDataSource hands out a DelegatingConnection. Its getDelegate reaches
                    // the PoolableConnection the pool tracks only because setup allowed access to
                    // the underlying connection. Any other type fails the cast and is only logged
                    // by the catch below.
                    Connection delegatingConnection = ((DelegatingConnection<?>) connection).getDelegate();
                    // invalidateObject destroys the connection and frees its slot instead of
                    // returning it to the idle set.
                    objectPool.invalidateObject((PoolableConnection) delegatingConnection);
                }
            } catch (Exception e) {
                logger.error("Error occurred on invalidating an invalid JDBC connection.", e);
            }
        }
    }

    private PoolingDataSource<PoolableConnection> setupAndGetConnectionPoolingDataSource() {

        // The chain runs from the raw data source to a factory making PoolableConnections, then to
        // a GenericObjectPool; setPool links the factory back so that a closed PoolableConnection
        // returns to this pool.
        DataSourceConnectionFactory dataSourceConnectionFactory = new DataSourceConnectionFactory(getNonPoolableDataSource());
        PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(dataSourceConnectionFactory, null);
        // Applied to every connection the factory makes, but only when the subclass returns a
        // level; the default Option.empty leaves the driver's default in place.
        if (getDefaultTransactionIsolation().isDefined())
            poolableConnectionFactory.setDefaultTransactionIsolation(getDefaultTransactionIsolation().get());
        GenericObjectPool<PoolableConnection> connectionGenericObjectPool = new GenericObjectPool<>(poolableConnectionFactory);
        objectPool = connectionGenericObjectPool;
        poolableConnectionFactory.setPool(connectionGenericObjectPool);
        // With blocking on, a borrower waits up to connectionPoolingMaxWait once
        // connectionPoolingMaxActive connections are lent out, then fails.
        connectionGenericObjectPool.setBlockWhenExhausted(true);
        connectionGenericObjectPool.setMaxWaitMillis(configuration.connectionPoolingMaxWait());
        connectionGenericObjectPool.setMaxTotal(configuration.connectionPoolingMaxActive());
        connectionGenericObjectPool.setMaxIdle(configuration.connectionPoolingMaxIdle());
        connectionGenericObjectPool.setMinIdle(configuration.connectionPoolingMinIdle());
        // Every connectionPoolingTimeBetweenEvictionRunsMillis, an eviction run examines up to
        // connectionPoolingNumTestsPerEvictionRun idle connections.
        connectionGenericObjectPool.setTimeBetweenEvictionRunsMillis(configuration.connectionPoolingTimeBetweenEvictionRunsMillis());
        // The "soft" configured value is applied as the soft minimum evictable idle time, so minIdle is respected.
        connectionGenericObjectPool.setSoftMinEvictableIdleTimeMillis(configuration.connectionPoolingSoftMinEvictableIdleTimeMillis());
        connectionGenericObjectPool.setNumTestsPerEvictionRun(configuration.connectionPoolingNumTestsPerEvictionRun());

        logger.trace("ConnectionPooling successfully setup");

        PoolingDataSource dataSource = new PoolingDataSource(connectionGenericObjectPool);
        // Without this, getDelegate on a handed-out connection returns null and
        // invalidateConnection could not reach the pooled object.
        dataSource.setAccessToUnderlyingConnectionAllowed(true);
        return dataSource;
    }

    public DataSource getNonPoolableDataSource() {
        return nonPoolableDataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataSource getAdminDataSource() {
        return adminDataSource;
    }

    public void shutdown() {
        try {
            if (objectPool != null) {
                objectPool.close();
            }
        } catch (Exception e) {
            logger.error("Error on releasing Connection Bus resources.", e);
        }
    }

    public ObjectPool<PoolableConnection> getObjectPool() {
        return objectPool;
    }

    public DatabaseConfiguration getConfiguration() {
        return configuration;
    }

    public abstract String getSchemaPattern();

    public abstract String queryPlan(Connection connection, QueryStringBuilder queryString, ILogNode queryLogger);

    public int getFetchSize() {
        return FETCH_SIZE;
    }

    public int getConnectionPoolNumAll() {
        // Counts lent-out plus idle connections, for example 3 + 2 = 5; -1 means no pool has been
        // built yet.
        return objectPool != null ? objectPool.getNumActive() + objectPool.getNumIdle() : -1;
    }

    public ILogNode getLogger() {
        return logger;
    }
}
