/*
 * Checks whether an HSQLDB database runs with multiversion concurrency control and builds the
 * command that switches it on. The check and the command both use the MVCC constant, so the value
 * the command sets is the value the check looks for.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * HSQLDB starts with two-phase locking (hsqldb.tx=LOCKS); the connection bus needs MVCC so that
 * readers do not wait for writers.
 */
public final class ConcurrencyControlModelChecker {

    private static final String MVCC = "MVCC";

    private ConcurrencyControlModelChecker() {
    }

    public static boolean isMvccOn(Connection connection) throws SQLException {
        // The property name is bound as a parameter, and try-with-resources closes the statement
        // and result set whether the query succeeds or throws.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES WHERE PROPERTY_NAME = ?")) {
            ps.setString(1, "hsqldb.tx");
            try (ResultSet rs = ps.executeQuery()) {
                // A missing property row counts as MVCC being off, and the value is compared
                // ignoring case.
                return rs.next() && MVCC.equalsIgnoreCase(rs.getString(1));
            }
        }
    }

    public static SQLCommand enablerCommand() {
        return new SqlCommandImpl("SET DATABASE TRANSACTION CONTROL " + MVCC, "Enable multiversion concurrency control");
    }
}
