/*
 * Translates JDBC type codes into HSQLDB column types and supplies the HSQLDB-specific error
 * states, object-name limit, version minimums and a pattern for unique constraint names. The
 * Column overload builds on the int overload, adding a length for NVARCHAR and precision and scale
 * for DECIMAL.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.SqlState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Types;

import scala.Option;
import scala.Some;

public class HsqldbMapper extends HsqldbMapperBase {

    public static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 128;

    /**
     * For example, NVARCHAR with length 200 gives VARCHAR_IGNORECASE(200), and DECIMAL with
     * precision 28 and scale 8 gives DECIMAL(28, 8); plain VARCHAR gets no length.
     */
    @Override
    public String getSqlColumnDefinition(Column column) {
        StringBuilder result = new StringBuilder();
        result.append(getSqlColumnDefinition(column.getType()));

        if (column.getType() == Types.NVARCHAR) {
            result.append('(');
            // A length of zero or less is written as Integer.MAX_VALUE, giving
            // VARCHAR_IGNORECASE(2147483647).
            if (column.getLength() > 0) {
                result.append(column.getLength());
            } else {
                result.append(Integer.MAX_VALUE);
            }
            result.append(')');
        } else if (column.getType() == Types.DECIMAL) {
            result.append('(')
                .append(column.getPrecision())
                .append(", ")
                .append(column.getScale())
                .append(')');
        }

        return result.toString();
    }

    @Override
    public String getSqlColumnDefinition(int type) {
        String columnExpression;
        // VARCHAR and NVARCHAR both map to VARCHAR_IGNORECASE, HSQLDB's case-insensitive string
        // type. Any type not listed, such as Types.DATE, throws.
        switch (type) {
            case Types.TIMESTAMP:
                columnExpression = "TIMESTAMP";
                break;
            case Types.VARCHAR:
            case Types.NVARCHAR:
                columnExpression = "VARCHAR_IGNORECASE";
                break;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                columnExpression = "LONGVARCHAR";
                break;
            case Types.BIGINT:
                columnExpression = "BIGINT";
                break;
            case Types.LONGVARBINARY:
                columnExpression = "LONGVARBINARY";
                break;
            case Types.VARBINARY:
                columnExpression = "VARBINARY";
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                columnExpression = "BOOLEAN";
                break;
            case Types.BINARY:
                columnExpression = "BINARY";
                break;
            case Types.DECIMAL:
                columnExpression = "DECIMAL";
                break;
            case Types.INTEGER:
                columnExpression = "INT";
                break;
            case Types.SMALLINT:
                columnExpression = "SMALLINT";
                break;
            case Types.FLOAT:
                columnExpression = "FLOAT";
                break;
            case Types.REAL:
                columnExpression = "REAL";
                break;
            case Types.DOUBLE:
                columnExpression = "DOUBLE";
                break;
            default:
                throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
        }
        return columnExpression;
    }

    @Override
    public int getMaxDatabaseObjectNameLength() {
        return MAX_DATABASE_OBJECT_NAME_LENGTH;
    }

    @Override
    public SqlState connectionErrorState(){
        return new SqlState(-80, "08000");
    }

    @Override
    public SqlState connectionTimeoutState() {
        // A timeout reports the same state as a connection error, so the two cannot be told apart
        // by state.
        return connectionErrorState();
    }

    @Override
    public SqlState dataStoreNotExistState() {
        return new SqlState(-465, "S1000");
    }

    @Override
    public SqlState uniqueConstraintViolationState() {
        return new SqlState(-104, "23505");
    }

    @Override
    public String getUserFriendlyMessage(int errorCode, String sqlState) {
        // Only the combination of state S1000 with code -454 gets a message; every other pair
        // returns null.
        if("S1000".equals(sqlState) && -454 == errorCode){
            StringBuilder builder = new StringBuilder();
            builder.append("You tried to upgrade an old HSQLDB database. However, the last time this project ran,");
            builder.append(" the Dravivo Runtime did not stop normally.");
            builder.append(" Start your project with the previous version of the Modeler and then shutdown the Dravivo Runtime properly.");
            return builder.toString();
        }
        else{
            return null;
        }
    }

    @Override
    public int getMinimumMajorVersion() {
        return 0;
    }

    @Override
    public int getMinimumMinorVersion() {
        return 0;
    }


    /**
     * The leading .* is greedy, so the group captures the last quoted name beginning with uniq_;
     * for example, a message containing "uniq_customer_email" captures uniq_customer_email.
     */
    private static final String ucNamePattern =  ".*\"(uniq_[^\"]+)\".*";

    @Override
    public Option<String> uniqueConstraintNamePattern() {
        // Always defined, so a pattern is always available for HSQLDB.
        return new Some<>(ucNamePattern);
    }
}
