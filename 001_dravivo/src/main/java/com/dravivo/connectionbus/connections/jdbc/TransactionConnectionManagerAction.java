/*
 * Holds the JDBC connection for one transaction, opened lazily by getConnection, upgraded for the
 * transaction's isolation level, and set to manual commit unless the level is Streaming.
 * Savepoints are created and rolled back by caller-chosen UUIDs on that same connection. As a
 * Runnable, the object schedules itself on the manager's thread pool ten minutes after
 * setInUse(false), and rolls back if the connection is still idle when the timer fires. Commit and
 * rollback each unregister the transaction from the TransactionConnectionManager and then close
 * the connection, after restoring autocommit where it was turned off.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import scala.Enumeration;

class TransactionConnectionManagerAction implements Runnable {
    private final ILogNode logger;
    private final UUID transactionId;
    private final ConnectionManager connectionManager;
    private final TransactionConnectionManager transactionConnectionManager;

    /**
     * Null until the first getConnection call, so savepoint methods depend on that call having
     * happened first.
     */
    private Connection connection;
    /**
     * Read and written only inside synchronized methods, so the timeout callback and callers see a
     * consistent value.
     */
    private boolean isInUse;
    /**
     * Pending timeout rollback, or null before setInUse(false) has ever scheduled one.
     */
    private ScheduledFuture<?> scheduledActionFuture;
    /**
     * Maps caller-supplied ids to JDBC savepoints on the current connection; adding an existing id
     * replaces its earlier savepoint.
     */
    private final Map<UUID, Savepoint> savepoints;
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private Enumeration.Value transactionIsolationLevel;

    public TransactionConnectionManagerAction(ILogNode logger,
                                              UUID transactionId,
                                              Enumeration.Value transactionIsolationLevel,
                                              ConnectionManager connectionManager,
                                              TransactionConnectionManager transactionConnectionManager) {
        this.transactionIsolationLevel = transactionIsolationLevel;
        this.logger = logger;
        this.transactionId = transactionId;
        this.connectionManager = connectionManager;
        this.transactionConnectionManager = transactionConnectionManager;
        this.savepoints = new HashMap<UUID, Savepoint>();
        // Shares the manager's executor, which setInUse uses to schedule the timeout.
        this.scheduledThreadPoolExecutor = transactionConnectionManager.getScheduledThreadPool();
    }

    /**
     * Uses the connection field directly, so getConnection must already have been called for this
     * transaction.
     */
    public void addSavepoint(UUID savepointId) {
        try {
            Savepoint savepoint = connection.setSavepoint();
            savepoints.put(savepointId, savepoint);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public void removeSavepoint(UUID savepointId) {
        // An unknown or already removed id is ignored.
        Savepoint savepoint = savepoints.remove(savepointId);
        if (savepoint == null)
            return;

        try {
            DbmsType dbms = (DbmsType)connectionManager.getConfigurator().getConfiguration().dbmsType().get();
            // On SQLSERVER and ORACLE the savepoint is only dropped from the map; every other DBMS
            // also gets releaseSavepoint.
            switch (dbms) {
                case SQLSERVER:
                case ORACLE:
                    break;
                default:
                    connection.releaseSavepoint(savepoint);
                    break;
            }
        } catch (SQLException e) {
            // A failed release is logged, not thrown, because the savepoint has already left the
            // map.
            logger.error(e);
        }
    }

    @Override
    public synchronized void run() {
        // When the connection has been marked in use again before the timer fires, the timeout
        // does nothing.
        if (!isInUse) {
            internalRollbackDatabaseTransaction();
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        // Marking the transaction in use cancels any pending timeout rollback before the
        // connection is handed out.
        setInUse(true);

        if (this.connection == null) {
            Connection rawConnection = connectionManager.getConnection();
            try {
                this.connection = connectionManager.getConfigurator().upgradeConnection(rawConnection,transactionIsolationLevel);
            } catch (Throwable e) {
                // If the upgrade fails, the raw connection is closed before rethrowing, so it does
                // not stay open unowned.
                rawConnection.close();
                throw e;
            }
            // Streaming transactions keep the connection's autocommit setting; closeConnection
            // skips restoring it for the same reason.
            if(transactionIsolationLevel != TransactionIsolationLevel.Streaming()) {
                this.connection.setAutoCommit(false);
            }

        }

        return this.connection;
    }


    public void commitDatabaseTransaction() {
        if (scheduledActionFuture != null) {
            // cancel(false) does not interrupt a timeout rollback that is already running.
            scheduledActionFuture.cancel(false);
        }

        SQLException commitException = null;
        try {
            // With no connection opened there is nothing to commit, but the transaction is still
            // unregistered below.
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            logger.error("Error occurred on commit database transaction. " + e.getLocalizedMessage());
            commitException = e;
        }

        // A failed commit is logged and rethrown after the transaction is unregistered and the
        // connection closed.
        transactionConnectionManager.unregisterTransaction(transactionId);
        closeConnection();
        if (commitException != null) {
            throw new ConnectionBusRuntimeException(commitException);
        }
    }

    public void rollbackDatabaseTransaction() {
        if (scheduledActionFuture != null) {
            scheduledActionFuture.cancel(false);
        }

        internalRollbackDatabaseTransaction();
    }

    /**
     * An unknown id rolls back the whole transaction when a connection exists; a known savepoint
     * stays in the map after rolling back to it.
     */
    public void rollbackSavepoint(UUID savepointId) {
        Savepoint savepoint = savepoints.get(savepointId);
        try {
            if (savepoint != null)
                connection.rollback(savepoint);
            else
            if (connection != null)
                connection.rollback();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * Shared by explicit rollback and the timeout; a rollback error is only logged, so
     * unregistering and closing still happen.
     */
    private void internalRollbackDatabaseTransaction() {
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException e) {
            logger.error("Error occurred on rollback database transaction. " + e.getLocalizedMessage());
        }

        transactionConnectionManager.unregisterTransaction(transactionId);
        closeConnection();
    }

    private void closeConnection() {
        // Restore autocommit before the connection is closed
        if (connection == null) {
            return;
        }

        if(transactionIsolationLevel != TransactionIsolationLevel.Streaming()) {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Error on set transaction mode off. " + e.getLocalizedMessage());
            }
        }

        try {
            connection.close();
        } catch (SQLException e) {
            // A connection that fails to close is reported to the connection manager as invalid.
            connectionManager.invalidateConnection(connection);
            logger.error("Error on closing JDBC connection after transaction. " + e.getLocalizedMessage());
        }
    }

    /**
     * Acts only on a change of state. For example, getConnection sets true; when the caller later
     * sets false, a ten-minute timer starts, and if nothing sets true again before it fires, run
     * rolls the transaction back.
     */
    public synchronized void setInUse(boolean value) {
        if (isInUse != value) {
            isInUse = value;
            if (isInUse) {
                //cancel deactivating
                if (scheduledActionFuture != null) {
                    scheduledActionFuture.cancel(false);
                }
            } else {
                //start deactivating
                scheduledActionFuture = scheduledThreadPoolExecutor.schedule(
                        this,
                        10,
                        TimeUnit.MINUTES);
            }
        }
    }
}
