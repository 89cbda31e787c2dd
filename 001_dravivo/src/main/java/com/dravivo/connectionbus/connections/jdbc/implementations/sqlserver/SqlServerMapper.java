/*
 * Translates JDBC type codes into SQL Server column type text and supplies the SQL Server
 * name-length limit, minimum engine version and error states. getSqlColumnDefinition(Column) takes
 * the base type name from getSqlColumnDefinition(int) and then appends a length for nvarchar or a
 * precision and scale for decimal.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.SqlState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Types;

import scala.Option;
import scala.Some;

public class SqlServerMapper extends SqlServerMapperBase {

    private static final int MINIMUM_MAJOR_ENGINE_VERSION = 12;

    /**
     * Largest length written as a sized nvarchar; longer or non-positive lengths become
     * nvarchar(max).
     */
    public static final int MaxVarcharLength = 4000;

    private static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 128;

    /**
     * Captures a quoted name beginning with uniq_ from an error message; for example, "...
     * 'uniq_user_email' ..." gives the group "uniq_user_email".
     */
    private final String ucNamePattern = ".*'(uniq_[^']+)'.*";

    @Override
    public String getSqlColumnDefinition(Column column) {
        StringBuilder columnDefinition = new StringBuilder();

        if (column.getType() == Types.NVARCHAR) {
            if (column.getLength() > 0 && column.getLength() <= MaxVarcharLength) {
                columnDefinition.append(getSqlColumnDefinition(column.getType()));
                columnDefinition.append('(');
                columnDefinition.append(column.getLength());
                columnDefinition.append(')');
            } else {
                columnDefinition.append(getSqlColumnDefinition(Types.LONGNVARCHAR));
            }

        } else {
            columnDefinition.append(getSqlColumnDefinition(column.getType()));

            if (column.getType() == Types.DECIMAL) {
                columnDefinition.append('(').append(column.getPrecision()).append(", ").append(column.getScale())
                        .append(')');
            }
        }

        return columnDefinition.toString();
    }

    @Override
    public String getSqlColumnDefinition(int type) {
        switch (type) {
        case Types.NVARCHAR:
        case Types.VARCHAR:
            return "nvarchar";
        case Types.LONGNVARCHAR:
        case Types.LONGVARCHAR:
            return "nvarchar(max)";
        case Types.INTEGER:
            return "int";
        case Types.BIGINT:
            return "bigint";
        case Types.TIMESTAMP:
            return "datetime2(3)";
        case Types.DECIMAL:
            return "decimal";
        case Types.DOUBLE:
            return "float(53)";
        case Types.FLOAT:
        case Types.REAL:
            return "real";
        case Types.BOOLEAN:
        case Types.BIT:
            return "bit";
        case Types.SMALLINT:
            return "smallint";
        case Types.LONGVARBINARY:
        case Types.BINARY:
        case Types.VARBINARY:
            return "varbinary(max)";
        default:
            throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
        }
    }

    @Override
    public int getMaxDatabaseObjectNameLength() {
        return MAX_DATABASE_OBJECT_NAME_LENGTH;
    }

    @Override
    public SqlState connectionErrorState() {
        // Connection errors are matched by state 08S01 with code 0.
        return new SqlState(0, "08S01");
    }

    @Override
    public SqlState connectionTimeoutState() {
        // Timeouts use the same state as connection errors, so the two cannot be told apart.
        return connectionErrorState();
    }

    @Override
    public SqlState dataStoreNotExistState() {
        // Code 4060 with state S0001 marks a data store that does not exist.
        return new SqlState(4060, "S0001");
    }

    @Override
    public SqlState uniqueConstraintViolationState() {
        // Code 2627 with state 23000 marks a unique constraint violation.
        return new SqlState(2627, "23000");
    }

    @Override
    public int getMinimumMajorVersion() {
        // Together with the minor version 0 below, the minimum supported engine version is 12.0.
        return MINIMUM_MAJOR_ENGINE_VERSION;
    }

    @Override
    public int getMinimumMinorVersion() {
        return 0;
    }

    @Override
    public Option<String> uniqueConstraintNamePattern() {
        return new Some<>(ucNamePattern);
    }
}
