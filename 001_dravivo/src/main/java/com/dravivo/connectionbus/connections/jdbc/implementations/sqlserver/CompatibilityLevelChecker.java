package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database's compatibility level must be that of SQL Server 2014 (120) or later, the engine
 * version SqlServerMapper requires.
 */
public final class CompatibilityLevelChecker {

    private static final int MINIMUM_COMPATIBILITY_LEVEL = 120;

    private CompatibilityLevelChecker() {
    }

    public static boolean isCompatibilityLevelSupported(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT compatibility_level FROM sys.databases WHERE name = DB_NAME()")) {
            return rs.next() && rs.getInt(1) >= MINIMUM_COMPATIBILITY_LEVEL;
        }
    }
}
