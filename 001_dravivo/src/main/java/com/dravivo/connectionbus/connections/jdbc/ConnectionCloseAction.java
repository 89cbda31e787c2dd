/*
 * Closes JDBC connections on a dedicated background thread, so addConnection only queues them. run
 * takes one connection at a time, turns autocommit back on and closes it, and hands any connection
 * whose close fails to ConnectionManager.invalidateConnection. stop sets a flag and interrupts the
 * thread only while it waits in take; the loop then closes whatever is still queued.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectionCloseAction implements Runnable {

    private final ConnectionManager connectionManager;
    private final BlockingQueue<Connection> connections = new LinkedBlockingQueue<>();
    private Thread thread;
    private final AtomicBoolean mustStop = new AtomicBoolean();
    /**
     * True from the top of the loop until take returns; stop interrupts the thread only when it
     * reads this as set.
     */
    private final AtomicBoolean isTaking = new AtomicBoolean();
    private final ILogNode logger;

    public ConnectionCloseAction(ILogNode logger, ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.logger = logger;
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this, "CB-JDBC-CloseConnections");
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
                Connection connection = connections.take();
                isTaking.set(false);
                closeConnection(connection);
            } catch (InterruptedException e) {
                break;
            } catch (Throwable e) {
                // Other failures are logged, then the loop pauses one second before taking again.
                logger.error("Error on closing JDBC connection.", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        // Closes every connection still in the queue when the loop ends, without removing them.
        closeRemainingConnections();
    }

    private void closeConnection(Connection connection) {
        try {
            // setAutoCommit would throw on a closed connection; turning autocommit on commits any
            // open transaction under JDBC rules.
            if (!connection.isClosed()) {
                connection.setAutoCommit(true);
            }
            connection.close();
        } catch (Throwable e) {
            connectionManager.invalidateConnection(connection);
            logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage(), e);
        }
    }

    private void closeRemainingConnections() {
        for (Connection connection : connections) {
            closeConnection(connection);
        }
    }

    public void addConnection(Connection connection) {
        if (connection != null) {
            connections.add(connection);
        }
    }
}
