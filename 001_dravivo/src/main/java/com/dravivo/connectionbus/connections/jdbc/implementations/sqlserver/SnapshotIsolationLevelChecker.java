/*
 * Reads the current database's snapshot isolation state and builds the command that allows
 * snapshot isolation; there is no command here to switch it off.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Snapshot isolation must be allowed on the database (state 1 is ON) for transactions to use it.
 */
public final class SnapshotIsolationLevelChecker {

    private static final int ON = 1;

    private SnapshotIsolationLevelChecker() {
    }

    public static boolean isSnapshotIsolationLevelOn(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT snapshot_isolation_state FROM sys.databases WHERE name = DB_NAME()")) {
            // Only state 1 counts as on; any other state, or no row for the current database,
            // gives false.
            return rs.next() && rs.getInt(1) == ON;
        }
    }

    public static SQLCommand enablerCommand(String catalog) {
        // The catalog is bracketed with each ']' doubled, as in the read-committed snapshot
        // checker.
        return new SqlCommandImpl("ALTER DATABASE [" + catalog.replace("]", "]]") + "] SET ALLOW_SNAPSHOT_ISOLATION ON",
            "Enable snapshot isolation");
    }
}
