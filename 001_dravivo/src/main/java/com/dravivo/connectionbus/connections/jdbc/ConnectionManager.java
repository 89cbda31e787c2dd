/*
 * Hands out pooled and admin JDBC connections with retries, and routes closing to two background
 * workers. The constructor builds the configurator from the factory and initializes it so its data
 * sources exist. It then starts one worker for statements with their connections and one for bare
 * connections; closeStatementAndConnection and closeConnection only queue work for them. Failed
 * opens are retried with growing pauses, and SQL errors the dialect Mapper recognises are rethrown
 * at once. shutdown stops both workers and then closes the pool.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.commons.pool2.ObjectPool;

public class ConnectionManager {

    private final JdbcDataStoreConfigurator configurator;
    private final DataSource dataSource;
    private final ILogNode logger;
    /**
     * Set when the final attempt fails with an SQLState of class 08 or 57 other than 57014, and
     * cleared on the next successful getConnection after the reconnect is logged.
     */
    private boolean lastConnectionFailed;
    private StatementAndConnectionCloseAction statementAndConnectionCloseAction;
    private ConnectionCloseAction connectionCloseAction;

    public ConnectionManager(
        Function<DatabaseConfiguration, JdbcDataStoreConfigurator> configuratorFactory,
        DatabaseConfiguration configuration,
        int connectionTimeout,
        ILogNode logger) {
        JdbcDataStoreConfigurator tempConfigurator = configuratorFactory.apply(configuration);
        // initialize must run before getDataSource, which returns the pool that initialize
        // creates; read earlier, the field would hold null.
        tempConfigurator.initialize(connectionTimeout);

        this.configurator = tempConfigurator;
        this.dataSource = configurator.getDataSource();
        this.logger = logger;

        // Both workers get this manager so that a connection whose close fails can be invalidated
        // through invalidateConnection.
        this.statementAndConnectionCloseAction = new StatementAndConnectionCloseAction(
            logger,
            this);
        statementAndConnectionCloseAction.start();

        this.connectionCloseAction = new ConnectionCloseAction(logger, this);
        connectionCloseAction.start();
    }

    /**
     * At most four attempts, with sleeps of 100, 200 and 400 ms after the first three failures;
     * the fourth failure is rethrown by handleSqlException. An interrupted sleep is logged, the
     * interrupt flag is restored and the last SQLException is rethrown.
     */
    public Connection getConnection() throws SQLException {
        Connection connection = null;
        int attempts = 0;
        int millisSleepBetweenRetries = 100;
        // Only an SQLException is retried: handleSqlException decides whether to rethrow, and the
        // sleep that follows doubles each time.
        while (connection == null) {
            attempts++;
            try {
                connection = dataSource.getConnection();
            } catch (SQLException e) {
                handleSqlException(attempts, e);
                try {
                    Thread.sleep(millisSleepBetweenRetries);
                    millisSleepBetweenRetries = millisSleepBetweenRetries * 2;
                } catch (InterruptedException e1) {
                    logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e1.getMessage());
                    Thread.currentThread().interrupt();
                    throw e;
                }
            } catch (Throwable e) {
                throw new ConnectionBusRuntimeException(e);
            }
        }
        if (lastConnectionFailed) {
            logger.info("Successfully reconnected to database.");
            lastConnectionFailed = false;
        }
        return connection;
    }

    public void closeStatementAndConnection(Statement statement) {
        statementAndConnectionCloseAction.addStatement(statement);
    }

    /**
     * Returns at once; the worker thread closes the connection later, and null is ignored.
     */
    public void closeConnection(Connection connection) {
        connectionCloseAction.addConnection(connection);
    }

    /**
     * GenericObjectPool.clear drops the pool's idle connections; connections already lent out are
     * not touched.
     */
    public void reset() {
        configurator.resetPool();
    }

    public void invalidateConnection(Connection connection) {
        configurator.invalidateConnection(connection);
    }

    /**
     * Uses the same 100, 200 and 400 ms retry schedule as getConnection, but returns null without
     * trying when the configurator has no admin data source. Its handler neither logs pool counts
     * nor sets lastConnectionFailed.
     */
    public Connection getAdminConnection() throws SQLException {
        Connection connection = null;
        int attempts = 0;
        int millisSleepBetweenRetries = 100;
        boolean hasFailed = false;
        while (connection == null && !hasFailed) {
            attempts++;
            try {
                if(configurator.getAdminDataSource() != null) {
                    connection = configurator.getAdminDataSource().getConnection();
                } else {
                    connection = null;
                    hasFailed = true;
                }
            } catch (SQLException e) {
                handleAdminConnectionSqlException(attempts, e);
                try {
                    Thread.sleep(millisSleepBetweenRetries);
                    millisSleepBetweenRetries = millisSleepBetweenRetries * 2;
                } catch (InterruptedException e1) {
                    logger.error("InterruptedException while sleeping in ConnectionManager::getConnection:" + e1.getMessage());
                    Thread.currentThread().interrupt();
                    throw e;
                }
            } catch (Throwable e) {
                throw new ConnectionBusRuntimeException(e);
            }
        }
        return connection;
    }

    /**
     * stop only sets each worker's flag and may interrupt its thread; it returns without waiting
     * for the thread to finish.
     */
    public void shutdown() {
        statementAndConnectionCloseAction.stop();
        connectionCloseAction.stop();
        configurator.shutdown();
    }

    public JdbcDataStoreConfigurator getConfigurator() {
        return configurator;
    }

    private void handleSqlException(int attempts, SQLException sqlexception) throws SQLException {
        // The checks run in order. The dialect's data-store-not-exist state, matched on both error
        // code and SQLState, rethrows at once. Next, pool counts are logged. A code the Mapper has
        // a friendly message for then rethrows, and only otherwise is the attempt number compared
        // with 3.
        Mapper mapper = configurator.getMapper();
        if (mapper.dataStoreNotExistState() != null && mapper.dataStoreNotExistState().errorCode == sqlexception.getErrorCode() && Objects.equals(mapper.dataStoreNotExistState().state, sqlexception.getSQLState()))
            throw sqlexception;

        ObjectPool contextPool = configurator.getObjectPool();
        if (contextPool != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("Database connections: ");
            builder.append(contextPool.getNumActive());
            builder.append(" active, ");
            builder.append(contextPool.getNumIdle());
            builder.append(" idle.");
            logger.warn(builder.toString());
        }
        if (mapper.getUserFriendlyMessage(sqlexception.getErrorCode(), sqlexception.getSQLState()) != null) {
            throw sqlexception;
        } else if (attempts > 3) {
            logger.error("Opening JDBC connection to " + configurator.getConfiguration().host() + " failed with SQLState: " + sqlexception.getSQLState() + " Error code: " + sqlexception.getErrorCode() + " Message: " + sqlexception.getMessage() + ", giving up...(4/4)");
            String sqlState = sqlexception.getSQLState();
            // Example: 08001 and 57000 set the flag, while 57014, 42000 and a null SQLState do
            // not.
            if (sqlState != null && (sqlState.startsWith("08") || (sqlState.startsWith("57") && !sqlState.equals("57014")))) {
                lastConnectionFailed = true;
            }
            throw sqlexception;
        } else {
            logger.error("Opening JDBC connection to " + configurator.getConfiguration().host() + " failed with SQLState: " + sqlexception.getSQLState() + " Error code: " + sqlexception.getErrorCode() + " Message: " + sqlexception.getMessage() + " Retrying...(" + attempts + "/4)");
        }
    }

    private void handleAdminConnectionSqlException(int attempts, SQLException sqlexception) throws SQLException {
        // Same classification as handleSqlException, without the pool counts or the reconnect
        // flag.
        Mapper mapper = configurator.getMapper();
        if (mapper.dataStoreNotExistState() != null && mapper.dataStoreNotExistState().errorCode == sqlexception.getErrorCode() && Objects.equals(mapper.dataStoreNotExistState().state, sqlexception.getSQLState()))
            throw sqlexception;

        if (mapper.getUserFriendlyMessage(sqlexception.getErrorCode(), sqlexception.getSQLState()) != null) {
            throw sqlexception;
        } else if (attempts > 3) {
            logger.error("Opening JDBC connection to " + configurator.getConfiguration().host() + " failed with SQLState: " + sqlexception.getSQLState() + " Error code: " + sqlexception.getErrorCode() + " Message: " + sqlexception.getMessage() + ", giving up...(4/4)");
            throw sqlexception;
        } else {
            logger.error("Opening JDBC connection to " + configurator.getConfiguration().host() + " failed with SQLState: " + sqlexception.getSQLState() + " Error code: " + sqlexception.getErrorCode() + " Message: " + sqlexception.getMessage() + " Retrying...(" + attempts + "/4)");
        }
    }
}
