/*
 * Tracks transactions by UUID and keeps one TransactionConnectionManagerAction for each
 * transaction that has asked for a connection. startTransaction only records the id, and
 * getConnection creates the action lazily on first use. Savepoint, commit and rollback calls are
 * forwarded to the action; when none exists, they do nothing or just unregister the id. Two
 * concurrent structures hold the state: startedTransactions answers isTransactionAlive, and
 * transactions holds the actions. unregisterTransaction removes an id from both.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.connectionbus.InternalConnectionBusStatistics;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class TransactionConnectionManager {

    static final long MINUTES_TO_WAIT_TO_ROLLBACK_TRANSACTION = 10L;

    private final ILogNode logger;
    private final ConnectionManager connectionManager;
    private final ScheduledThreadPoolExecutor scheduledThreadPool;

    private final Set<UUID> startedTransactions = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<UUID, TransactionConnectionManagerAction> transactions = new ConcurrentHashMap<>();

    public TransactionConnectionManager(ILogNode logger,
                                        ConnectionManager connectionManager,
                                        ScheduledThreadPoolExecutor scheduledThreadPool) {
        this.logger = logger;
        this.connectionManager = connectionManager;
        this.scheduledThreadPool = scheduledThreadPool;
    }

    public Connection getConnection(ExecutionContext executionContext) throws SQLException {
        // The execution context must carry a TransactionContext: get on an empty Scala Option
        // throws, and the cast fails for any other type.
        TransactionContext transactionContext = (TransactionContext) executionContext.transactionContext().get();

        UUID id = transactionContext.id();
        TransactionConnectionManagerAction action = transactions.get(id);
        if (action == null) {
            executionContext.underlyingContext();
            action = new TransactionConnectionManagerAction(logger,
                id,
                transactionContext.isolationLevel(),
                connectionManager,
                this);
            // putIfAbsent settles a race between threads creating the action for the same id.
            // Exactly one action is stored, the loser adopts it, and only the winner increments
            // COUNT_TRANSACTIONS.
            TransactionConnectionManagerAction otherAction = transactions.putIfAbsent(id, action);
            if (otherAction != null) {
                action = otherAction; // use the action created by a racing thread instead
            } else {
                InternalConnectionBusStatistics.COUNT_TRANSACTIONS.getAndIncrement();
            }
        }

        return action.getConnection();
    }

    public UUID startTransaction() {
        UUID id = UUID.randomUUID();
        startedTransactions.add(id);
        return id;
    }

    /**
     * A fresh savepoint id is returned even when the transaction has no action yet; in that case
     * it is not recorded anywhere.
     */
    public UUID addSavepoint(UUID transactionId) {
        TransactionConnectionManagerAction action = transactions.get(transactionId);
        UUID savepointId = UUID.randomUUID();
        if (action != null) {
            action.addSavepoint(savepointId);
        }
        return savepointId;
    }

    public void removeSavepoint(UUID transactionId, UUID savepointId) {
        TransactionConnectionManagerAction action = transactions.get(transactionId);
        if (action != null) {
            action.removeSavepoint(savepointId);
        }
    }

    /**
     * Marks the action as not in use without closing its connection; unknown ids are ignored.
     */
    public void closeConnection(TransactionContext context) {
        TransactionConnectionManagerAction action = transactions.get(context.id());
        if (action != null) {
            action.setInUse(false);
        }
    }

    public void commitTransaction(UUID transactionId) {
        TransactionConnectionManagerAction action = transactions.get(transactionId);
        // No action means no connection was ever taken for this id, so there is nothing to commit
        // and the id is only dropped.
        if (action == null) {
            unregisterTransaction(transactionId);
        } else {
            action.commitDatabaseTransaction();
        }
    }

    public void rollbackTransaction(UUID transactionId) {
        TransactionConnectionManagerAction action = transactions.get(transactionId);
        if (action == null) {
            unregisterTransaction(transactionId);
        } else {
            action.rollbackDatabaseTransaction();
        }
    }

    public void rollbackSavepoint(UUID transactionId, UUID savepointId) {
        TransactionConnectionManagerAction action = transactions.get(transactionId);
        if (action != null) {
            action.rollbackSavepoint(savepointId);
        }
    }

    public boolean isTransactionAlive(UUID transactionId) {
        // Looks only at startedTransactions, so an id counts as alive from startTransaction until
        // unregisterTransaction, whether or not it ever got a connection.
        return startedTransactions.contains(transactionId);
    }

    protected void unregisterTransaction(UUID transactionId) {
        startedTransactions.remove(transactionId);
        transactions.remove(transactionId);
    }

    public void rollbackAll() {
        // Iteration over the map's values is weakly consistent: actions added or removed during
        // the loop may or may not be visited.
        for (TransactionConnectionManagerAction action : transactions.values()) {
            action.rollbackDatabaseTransaction();
        }
    }

    ScheduledThreadPoolExecutor getScheduledThreadPool() {
        return scheduledThreadPool;
    }
}
