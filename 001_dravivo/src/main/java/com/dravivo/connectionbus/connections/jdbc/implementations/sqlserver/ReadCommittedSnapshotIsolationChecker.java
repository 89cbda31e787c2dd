/*
 * Reads whether the current database has read-committed snapshot switched on, and builds the ALTER
 * DATABASE command that turns it on or off.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * With read-committed snapshot, readers see the last committed row versions instead of waiting
 * for writers.
 */
public final class ReadCommittedSnapshotIsolationChecker {

    private ReadCommittedSnapshotIsolationChecker() {
    }

    public static boolean isReadCommittedSnapshotOn(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = DB_NAME()")) {
            // No row for the current database name reads as off.
            return rs.next() && rs.getBoolean(1);
        }
    }

    public static SQLCommand getSqlCommand(String catalog, boolean on) {
        // Each ']' in the catalog name is doubled so the bracketed name cannot end early; the flag
        // picks both the ON or OFF keyword and the description.
        return new SqlCommandImpl("ALTER DATABASE [" + catalog.replace("]", "]]") + "] SET READ_COMMITTED_SNAPSHOT "
            + (on ? "ON" : "OFF"), (on ? "Enable" : "Disable") + " read committed snapshot isolation");
    }
}
