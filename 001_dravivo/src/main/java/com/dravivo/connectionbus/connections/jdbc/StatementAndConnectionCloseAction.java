/*
 * Closes JDBC statements together with the connection each came from, on a dedicated background
 * thread; addStatement only queues them. The loop, the stop flags and the final drain work as in
 * ConnectionCloseAction. Each statement's connection is read before the statement is closed, then
 * switched back to autocommit and closed. If that fails, the connection goes to
 * ConnectionManager.invalidateConnection.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatementAndConnectionCloseAction implements Runnable {

    private final ConnectionManager connectionManager;
    private final BlockingQueue<Statement> statements = new LinkedBlockingQueue<>();
    private Thread thread;
    private final AtomicBoolean mustStop = new AtomicBoolean();
    /**
     * Read by stop to decide whether to interrupt; it is true from the top of the loop until take
     * returns.
     */
    private final AtomicBoolean isTaking = new AtomicBoolean();
    private final ILogNode logger;

    public StatementAndConnectionCloseAction(ILogNode logger, ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.logger = logger;
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this, "CB-JDBC-CloseStatementsAndConnections");
        }
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            mustStop.set(true);
            if (isTaking.get()) {
                thread.interrupt();
            }
        }
    }

    @Override
    public void run() {
        for (;;) {
            try {
                isTaking.set(true);
                if (mustStop.get()) {
                    break;
                }
                Statement statement = statements.take();
                isTaking.set(false);
                closeStatementAndConnections(statement);
            } catch (InterruptedException e) {
                break;
            } catch (Throwable e) {
                // The failure is logged by message only, then the loop pauses one second; an
                // interrupt during that pause is ignored, and the loop checks mustStop again.
                logger.error("Error on closing JDBC statement and connection: " + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        closeRemainingStatementAndConnections();
    }

    private void closeStatementAndConnections(Statement statement) {
        Connection connection = null;
        try {
            // The connection is read before close because JDBC lets a closed statement throw on
            // getConnection. If close then fails, the connection is still closed below; if
            // getConnection fails, it stays null.
            connection = statement.getConnection();
            statement.close();
        } catch (Throwable e) {
            logger.error("Error on closing JDBC statement: " + e.getMessage());
        }
        if (connection != null) {
            try {
                // Turning autocommit on commits any open transaction under JDBC rules; any failure
                // here sends the connection to invalidateConnection.
                connection.setAutoCommit(true);
                connection.close();
            } catch (Throwable e) {
                connectionManager.invalidateConnection(connection);
                logger.error("Error on closing JDBC connection: " + e.getMessage());
            }
        }
    }

    private void closeRemainingStatementAndConnections() {
        for (Statement statement : statements) {
            closeStatementAndConnections(statement);
        }
    }

    public void addStatement(Statement statement) {
        if (statement != null) {
            statements.add(statement);
        }
    }
}
