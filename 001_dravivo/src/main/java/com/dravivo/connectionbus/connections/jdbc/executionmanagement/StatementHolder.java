/*
 * Wraps a running JDBC statement with its id, query text and parameter values, recording a start
 * time when it is built so that callers can measure its running time and cancel it.
 */
package com.dravivo.connectionbus.connections.jdbc.executionmanagement;

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.sql.Statement;
import java.util.List;

public class StatementHolder {

    private final Long id;
    private final String query;
    private final Statement statement;
    private final long startTime;
    private final List<ValueUnknown> parameterValues;

    public StatementHolder(Statement statement, String query, Long id, List<ValueUnknown> parameterValues) {
        this.id = id;
        this.statement = statement;
        this.query = query;
        this.parameterValues = parameterValues;

        // System.nanoTime is only meaningful as a difference from another nanoTime reading, not as
        // a wall-clock time.
        startTime = System.nanoTime();
    }

    public final Long getId() {
        return id;
    }

    public final String getQuery() {
        return query;
    }

    public final long getStartTime() {
        return startTime;
    }

    public void cancel() {
        // Every Throwable from the driver's cancel is swallowed, so calling this never fails.
        try {
            statement.cancel();
        }
        catch (Throwable ignored) {
            // Cancellation is a best effort, so any failure is ignored.
        }
    }

    public List<ValueUnknown> getParameterValues() {
        return parameterValues;
    }
}
