/*
 * Runs EXPLAIN in front of an already built query on the given connection and returns the plan
 * rows joined as text. On an SQLException it logs a warning and returns a message instead, so
 * callers get a string either way.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Asks PostgreSQL how it would run a query (EXPLAIN), with the query's parameters bound, and gives
 * the plan as text, one line per plan row.
 */
public final class PostgresqlQueryPlanExecutor {

    private PostgresqlQueryPlanExecutor() {
    }

    public static String queryPlan(Connection connection, QueryStringBuilder query, ILogNode logger) {
        StringBuilder plan = new StringBuilder();
        try (PreparedStatement ps = connection.prepareStatement("EXPLAIN " + query.toString())) {
            List<ValueUnknown> params = query.getParameterValues();
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameters are 1-based, so the builder's i-th parameter value goes to
                // position i + 1, in the order the builder collected them.
                ps.setObject(i + 1, params.get(i).getParameterValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row is preceded by a line separator, so the text starts with one; a
                    // plan with no rows gives an empty string.
                    plan.append(System.lineSeparator()).append(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            logger.warn("Could not get the query plan: " + e.getMessage(), e);
            return "Query plan not available: " + e.getMessage();
        }
        return plan.toString();
    }
}
