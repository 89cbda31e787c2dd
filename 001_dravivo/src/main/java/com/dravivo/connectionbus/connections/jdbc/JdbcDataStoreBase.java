/*
 * Turns store tables into JDBC DML and runs it, leaving connections, statement registration and
 * exception translation to DBMS subclasses through the abstract methods. Each exec method renders
 * its SQL or takes it from the shared cache. It then passes execute a function that maps a row to
 * positional parameters and, when versions are checked, the column whose value names a conflicting
 * row. execute takes one connection and one prepared statement per table, binds and runs it for
 * each row under the database profiler, and unregisters and closes in its finally block. SQL
 * errors reset the connection when they look like connection failures and become a UserException
 * for unique-constraint violations.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.InternalConnectionBusStatistics;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.SqlState;
import com.dravivo.connectionbus.mapping.UniqueConstraintKey;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DBMS-independent half of the JDBC data store: its mapper and DML renderer, and the execution
 * of store tables. A CREATE table inserts each row with all its columns; a DELETE table deletes the
 * rows matching all its columns; an UPDATE table sets every column but the primary key on the row
 * with that key. With optimistic locking on, a table holding the version column only changes rows
 * still at the version given, and an update raises the version by one.
 */
public abstract class JdbcDataStoreBase {

    private final ICore core;
    private final ConnectionBusConfig config;
    private final Mapper mapper;
    private final IOqlRenderer queryRenderer;
    private final ConnectionBusCache connectionBusCache;
    private final DatabaseProfiler databaseProfiler;
    /**
     * Receives one trace line per row executed, with the SQL and its parameters.
     */
    private final ILogNode loggerUpdate;
    /**
     * Template for getUtcCalendar; it is never handed out itself, since callers could change it.
     */
    private final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

    protected JdbcDataStoreBase(ICore core, ConnectionBusConfig config, ConnectionManager connectionManager,
                                ConnectionBusCache connectionBusCache, DatabaseProfiler databaseProfiler) {
        this.core = core;
        this.config = config;
        // The mapper and renderer come from the connection manager's configurator, so they stay
        // tied to its DBMS for this store's lifetime.
        this.mapper = connectionManager.getConfigurator().getMapper();
        this.queryRenderer = connectionManager.getConfigurator().getDmlRenderer();
        this.connectionBusCache = connectionBusCache;
        this.databaseProfiler = databaseProfiler;
        this.loggerUpdate = core.getLogger("ConnectionBus_Update");
    }

    /**
     * execute takes one connection per table and always gives it back through closeConnection,
     * even as null when this call failed.
     */
    public abstract Connection getConnection(InternalStoreRequest request) throws SQLException;

    /**
     * The returned holder is passed to unregisterStatement, which execute calls with null when
     * registration did not happen.
     */
    public abstract StatementHolder registerStatement(Statement stmt, String statement, int timeoutInSeconds) throws SQLException;

    public abstract void unregisterStatement(ExecutionContext context, StatementHolder sh);

    /**
     * Called by execute for connection-class SQL errors, before the error is rethrown.
     */
    public abstract void resetConnection();

    public abstract void closeConnection(InternalStoreRequest request, Connection c, Statement stmt);

    /**
     * execute throws what this returns for every SQLException it does not recognize as a
     * unique-constraint violation.
     */
    public abstract ConnectionBusException getCorrectException(String errorMessage, Exception e);

    public abstract String toCorrectExceptionMessage(SQLException e);

    public ICore getCore() {
        return core;
    }

    public Mapper getMapper() {
        return mapper;
    }

    public IOqlRenderer getQueryRenderer() {
        return queryRenderer;
    }

    /**
     * Calendar is mutable, so every caller gets its own copy.
     */
    public Calendar getUtcCalendar() {
        return (Calendar) utcCalendar.clone();
    }

    /**
     * The value as written to the logs: dates in UTC, binaries without their contents.
     */
    public String getStringValue(Object value) {
        // For example, a three-byte array gives (binary of 3 bytes); a Timestamp is a Date, so it
        // too prints as an instant.
        if (value == null)
            return "NULL";
        if (value instanceof Date)
            return Instant.ofEpochMilli(((Date) value).getTime()).toString();
        if (value instanceof InputStream)
            return "(binary stream)";
        if (value instanceof byte[])
            return "(binary of " + ((byte[]) value).length + " bytes)";
        return value.toString();
    }

    protected void execCreateQueries(InternalStoreRequest request, InternalDataTable table) throws ConnectionBusException {
        InternalDataTableSchema schema = table.getSchema();
        // Create schemas are shared per entity, so their statement is rendered once.
        String sql = connectionBusCache.getCreateSql(schema.getUniqueId());
        if (sql == null) {
            InsertQuery insert = new InsertQuery().setLocation(schema.getDataStoreName());
            // Columns go in schema order, which matches the parameter order built below.
            for (InternalDataColumnSchema column : schema.getColumnSchemas())
                insert.addTerm(column.getDataStoreName());
            sql = queryRenderer.render(insert).toString();
            connectionBusCache.addCreateSql(schema.getUniqueId(), sql);
        }

        int columnCount = schema.getColumnCount();
        // No locked key is passed, so inserts never check how many rows they changed.
        execute(request, table, sql, InternalConnectionBusStatistics.COUNT_INSERTS, row -> {
            Object[] parameters = new Object[columnCount];
            for (int i = 0; i != columnCount; i++)
                parameters[i] = row.getValue(null, i);
            return parameters;
        }, null);
    }

    protected void execUpdateQueries(InternalStoreRequest request, InternalDataTable table) throws ConnectionBusException {
        InternalDataTableSchema schema = table.getSchema();
        // Without a primary key, the first column serves as the key.
        InternalDataColumnSchema key = schema.getPrimaryKey() != null ? schema.getPrimaryKey() : schema.getColumnSchema(0);
        // Null when locking is off, which drops the version from both the WHERE clause and the
        // conflict check.
        InternalDataColumnSchema version = config.enableOptimisticLocking() ? schema.getColumnSchema(ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION) : null;

        List<InternalDataColumnSchema> setColumns = new ArrayList<>();
        UpdateQuery update = new UpdateQuery(new FromLocation(schema.getDataStoreName()));
        for (InternalDataColumnSchema column : schema.getColumnSchemas()) {
            // Every column except the key is set, including the version column when there is one.
            if (column != key) {
                setColumns.add(column);
                update.addUpdateTerm(new UpdateTerm(new SelectorLocation(column.getDataStoreName())));
            }
        }
        update.setWhereClause(whereAllEqual(version == null ? List.of(key) : List.of(key, version)));
        // Unlike the create and delete statements, this one is rendered again on every call
        // instead of being cached.
        String sql = queryRenderer.render(update).toString();

        // The key doubles as the locked key, so a zero row count reports that row's key value as
        // its id.
        execute(request, table, sql, InternalConnectionBusStatistics.COUNT_UPDATES, row -> {
            List<Object> parameters = new ArrayList<>();
            // Parameters follow the statement: the set columns in schema order, then the key, then
            // the version as read. For columns id, name and version with version 4, this binds
            // name, 5, id, 4 for SET name, version WHERE id AND version.
            for (InternalDataColumnSchema column : setColumns) {
                Object value = row.getValue(null, column.getIndex());
                // The row holds the version the object was read with; the stored one goes up by one.
                parameters.add(column == version ? nextVersion(value) : value);
            }
            parameters.add(row.getValue(null, key.getIndex()));
            if (version != null)
                parameters.add(row.getValue(null, version.getIndex()));
            return parameters.toArray();
        }, version == null ? null : key);
    }

    protected void execDeleteQueries(InternalStoreRequest request, InternalDataTable table) throws ConnectionBusException {
        InternalDataTableSchema schema = table.getSchema();
        // This cache is keyed by the schema object itself, while the create cache uses the
        // schema's unique id.
        String sql = connectionBusCache.getDeleteSql(schema);
        if (sql == null) {
            DeleteQuery delete = new DeleteQuery().setLocation(new FromLocation(schema.getDataStoreName()));
            // Every column must match, so when a version column is present the stored version must
            // still equal the one read.
            delete.setWhereClause(whereAllEqual(schema.getColumnSchemas()));
            sql = queryRenderer.render(delete).toString();
            connectionBusCache.addDeleteSql(schema, sql);
        }

        int columnCount = schema.getColumnCount();
        // Both the setting and the column are needed; when both are present, the first column
        // names the row in the conflict message.
        boolean isLocked = config.enableOptimisticLocking() && schema.hasColumn(ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION);
        execute(request, table, sql, InternalConnectionBusStatistics.COUNT_DELETES, row -> {
            Object[] parameters = new Object[columnCount];
            for (int i = 0; i != columnCount; i++)
                parameters[i] = row.getValue(null, i);
            return parameters;
        }, isLocked ? schema.getColumnSchema(0) : null);
    }

    private WhereClause whereAllEqual(List<InternalDataColumnSchema> columns) {
        WhereClause where = new WhereClause();
        // Terms keep the given order, which is also the order in which the parameters are bound.
        for (InternalDataColumnSchema column : columns)
            where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(column.getDataStoreName()), ValueUnknown.getInstance()));
        return where;
    }

    private static Object nextVersion(Object version) {
        // Widens any Number to long, so an Integer 4 becomes Long 5; null stays null.
        return version == null ? null : ((Number) version).longValue() + 1;
    }

    private interface RowParameters {
        /**
         * Element 0 is bound as JDBC parameter 1.
         */
        Object[] of(InternalDataRow row);
    }

    /**
     * Runs the statement once per row, with the row's parameters. When lockedKey is given, a row
     * that changes nothing was changed or deleted by someone else since it was read.
     */
    private void execute(InternalStoreRequest request, InternalDataTable table, String sql, AtomicLong counter,
                         RowParameters rowParameters, InternalDataColumnSchema lockedKey) throws ConnectionBusException {
        // Returns before taking a connection when there is nothing to store.
        if (table.getRowCount() == 0)
            return;

        ExecutionContext context = request.getExecutionContext();
        Connection c = null;
        PreparedStatement ps = null;
        StatementHolder sh = null;
        try {
            c = getConnection(request);
            // Prepared once per table and reused for every row.
            ps = c.prepareStatement(sql);
            sh = registerStatement(ps, sql, request.getQueryTimeout());
            for (InternalDataRow row : table.getRows()) {
                Object[] parameters = rowParameters.of(row);
                // The check keeps the parameter string from being built when tracing is off.
                if (loggerUpdate.isTraceEnabled())
                    loggerUpdate.trace(sql + System.lineSeparator() + "Parameters: " + parametersToString(parameters));
                for (int i = 0; i != parameters.length; i++)
                    setParameter(ps, i + 1, parameters[i]);

                Future<?> call = databaseProfiler.logEnterDatabase(context.underlyingContext(), sql);
                int count;
                try {
                    count = ps.executeUpdate();
                } finally {
                    // Closes the profiler entry even when executeUpdate throws.
                    databaseProfiler.logExitDatabase(context.underlyingContext(), call);
                }
                // Counts executed statements, one per row, and only after executeUpdate has
                // returned.
                counter.getAndIncrement();

                // A zero count means no row still matched the key and the version read. This
                // exception is not an SQLException, so the handler below does not catch it and it
                // leaves after the finally block.
                if (lockedKey != null && count == 0)
                    throw new UserException(UserException.ExceptionCategory.Custom, "The object with id " + row.getValue(null, lockedKey.getIndex())
                            + " in table '" + table.getSchema().getDataStoreName() + "' was changed or deleted by someone else since it was retrieved.");
            }
        } catch (SQLException e) {
            // SQLStates of class 08 are connection exceptions in standard SQL; the reset does not
            // stop the error from being thrown below.
            if (isState(e, mapper.connectionErrorState()) || (e.getSQLState() != null && e.getSQLState().startsWith("08")))
                resetConnection();
            // Checked before the generic translation, so these violations reach the user as a
            // UserException with the SQLException as its cause.
            if (isState(e, mapper.uniqueConstraintViolationState()))
                throw uniqueConstraintViolation(table, e);
            throw getCorrectException("Exception occurred while storing data in table '" + table.getSchema().getDataStoreName() + "'.", e);
        } finally {
            unregisterStatement(context, sh);
            closeConnection(request, c, ps);
        }
    }

    private static boolean isState(SQLException e, SqlState state) {
        // Both the vendor error code and the SQLState must match, and a null state never matches.
        return state != null && state.errorCode == e.getErrorCode() && Objects.equals(state.state, e.getSQLState());
    }

    /**
     * Names the constraint's columns when the mapper knows the constraint the database names in its
     * message, and the constraint name otherwise.
     */
    private UserException uniqueConstraintViolation(InternalDataTable table, SQLException e) {
        String constraintName = null;
        if (mapper.uniqueConstraintNamePattern().isDefined() && e.getMessage() != null) {
            // matches requires the pattern to cover the whole message, and group 1 must capture
            // the constraint name.
            Matcher matcher = Pattern.compile(mapper.uniqueConstraintNamePattern().get()).matcher(e.getMessage());
            if (matcher.matches())
                constraintName = matcher.group(1);
        }
        // The key is looked up only when a name was captured, and the lookup can still come back
        // empty.
        UniqueConstraintKey key = constraintName == null ? null : mapper.getUniqueConstraintKeyByName(constraintName);

        StringBuilder message = new StringBuilder("Unique constraint violation: ");
        // With a known key, columns a and b of table t give: the value of a, b in table 't' must
        // be unique.
        if (key != null)
            message.append("the value of ").append(key.columnNames().mkString(", ")).append(" in table '").append(key.tableName()).append("' must be unique.");
        else
            message.append("a value in table '").append(table.getSchema().getDataStoreName()).append("' must be unique")
                    .append(constraintName == null ? "." : " (constraint '" + constraintName + "').");
        return new UserException(UserException.ExceptionCategory.Custom, message.toString(), e);
    }

    private void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
        // A Timestamp is bound as it is, and any other Date is converted to one. The UTC calendar
        // makes the driver interpret the time as UTC.
        if (value instanceof Date) {
            Timestamp ts = value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
            ps.setTimestamp(index, ts, getUtcCalendar());
        } else if (value instanceof FixedInputStream) {
            // Tested before plain InputStream because it is one too; only this branch gives the
            // driver the stream length.
            ps.setBinaryStream(index, (InputStream) value, ((FixedInputStream) value).getLength());
        } else if (value instanceof InputStream) {
            ps.setBinaryStream(index, (InputStream) value);
        } else if (value instanceof IDravivoIdentifier) {
            // Identifiers are bound as their long value.
            ps.setLong(index, ((IDravivoIdentifier) value).toLong());
        } else {
            // Anything else, null included, goes to setObject.
            ps.setObject(index, value);
        }
    }

    private String parametersToString(Object[] parameters) {
        StringBuilder sb = new StringBuilder();
        // Numbering starts at 1 like the JDBC indexes: parameters a and null give 1: 'a', 2:
        // 'NULL'.
        for (int i = 0; i != parameters.length; i++)
            sb.append(i == 0 ? "" : ", ").append(i + 1).append(": '").append(getStringValue(parameters[i])).append('\'');
        return sb.toString();
    }
}
