/*
 * Runs OQL select queries and table store requests against a JDBC database, and manages the
 * connections, statements and transactions they use. A retrieve renders the query to SQL and takes
 * a connection, either from the transaction manager or the pool. It executes the SQL, retrying on
 * connection-class failures, and converts the result set into an InternalDataTable. Each executed
 * statement is registered in a shared map so shutdown can cancel it, and it is unregistered right
 * after execution, when slow queries are logged. Connections are closed afterwards unless a binary
 * column needs them kept open. Transaction calls are delegated to TransactionConnectionManager,
 * and postInitialize must run before getInfo can show database and driver details.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.InternalConnectionBusStatistics;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ConnectionCloser;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ResultSetToDataTableConverter;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import scala.Option;
import scala.concurrent.duration.Deadline;

public class JdbcDataStore extends JdbcDataStoreBase {

    private static final String SQL = "SQL";
    private static final String QUERY_PLAN = "Query Plan";
    private final JdbcDataStoreConfigurator configurator;
    private final DbmsType dbmsType;
    private final ConnectionManager connectionManager;
    private final TransactionConnectionManager transactionConnectionManager;
    private String databaseInfo;
    private String driverInfo;
    /**
     * Statements currently executing, keyed by the id from statementCounter; entries are added in
     * registerStatement and removed in unregisterStatement, and shutdown cancels whatever is left.
     */
    private final Map<Long, StatementHolder> statementHolders = Collections.synchronizedMap( new HashMap<Long, StatementHolder>() );
    /**
     * Source of unique statement ids; getAndIncrement makes ids start at 0 and never repeat within
     * this store, even across threads.
     */
    private final AtomicLong statementCounter = new AtomicLong();
    private final ILogNode logger;
    private final ILogNode loggerUpdate;
    private final ILogNode loggerRetrieve;
    private final ILogNode loggerQueries;
    private final ILogNode loggerQueriesPlan;
    private final DatabaseProfiler databaseProfiler;
    private final ConnectionBusCache connectionBusCache;
    /**
     * Threshold in milliseconds for slow-query logging in unregisterStatement; null or a negative
     * value turns that logging off, and 0 logs every query.
     */
    private Integer logMinDurationQuery;

    public JdbcDataStore( ICore core
                        , ConnectionBusConfig config
                        , ConnectionManager connectionManager
                        , ConnectionBusCache connectionBusCache
                        , DatabaseProfiler databaseProfiler
                        , Integer logMinDurationQuery
                        , ScheduledThreadPoolExecutor executor
    ) {
        super(core, config, connectionManager, connectionBusCache, databaseProfiler);
        this.connectionManager = connectionManager;
        this.connectionBusCache = connectionBusCache;
        this.logMinDurationQuery = logMinDurationQuery;
        this.configurator = connectionManager.getConfigurator();
        this.databaseProfiler = databaseProfiler;

        this.logger = core.getLogger( "ConnectionBus" );
        this.loggerUpdate = core.getLogger( "ConnectionBus_Update" );
        this.loggerRetrieve = core.getLogger( "ConnectionBus_Retrieve" );
        this.loggerQueries = core.getLogger( "ConnectionBus_Queries" );
        this.loggerQueriesPlan = core.getLogger( "DataStorage_QueryPlan" );

        // Transactional connections, savepoints, commits and rollbacks are all handled by this
        // manager; the store only routes to it when the execution context is in a transaction.
        this.transactionConnectionManager = new TransactionConnectionManager( logger, connectionManager, executor );

        // The configuration's dbmsType is a Scala Option and get() throws if it is empty, so
        // construction fails when no DBMS type is configured.
        this.dbmsType = configurator.getConfiguration().dbmsType().get();
    }

    public String getIdentifier() {
        return this.configurator.getConfiguration().databaseIdentifier();
    }

    public Integer getLogMinDurationQuery() {
        return this.logMinDurationQuery;
    }

    /**
     * Every failure, checked or not, is wrapped by getCorrectException, which adds the SQL state
     * and error code when the cause is an SQLException.
     */
    public InternalDataTable retrieve( ExecutionContext context, SelectQuery query, Option<Deadline> deadline ) throws ConnectionBusException {
        try {
            return execRetrieveQueries( context, query, deadline );
        }
        catch ( Exception e )
        {
            throw getCorrectException( "Exception occurred while retrieving data.", e );
        }
    }

    private String sqlLog(ExecutionContext context, QueryStringBuilder query) {
        return sqlLog(context, query.toString());
    }

    /**
     * With a query context the SQL is attached to it under the "SQL" label; otherwise the result
     * is a plain "SQL: <query>" string.
     */
    private String sqlLog(ExecutionContext context, String query) {
        if (context.queryContext().isDefined()) {
            QueryContext queryContext = context.queryContext().get();
            return queryContext.withQuery(SQL, query);
        } else {
            return SQL + ": " + query;
        }
    }

    /**
     * Takes one connection, renders the query once and executes it, retrying on connection-class
     * SQL states with a freshly created connection. The connection is closed in the finally block
     * unless the returned table still needs it. If getConnection itself throws, the method leaves
     * before the try, so there is nothing to close.
     */
    private InternalDataTable execRetrieveQueries( ExecutionContext context, SelectQuery query, Option<Deadline> deadline ) throws InvalidQueryException, SQLException, DravivoException {
        IContext mxcontext = context.underlyingContext();
        IOqlRenderer qr = getQueryRenderer();

        Connection c = null;
        InternalDataTable result = null;
        c = getConnection( context );
        try
        {
            QueryStringBuilder qsb = qr.render( query );

            if ( loggerRetrieve.isDebugEnabled() ) {
                loggerRetrieve.debug(sqlLog(context, qsb));
            }

            // For a union whose top level has no columns, the first member query's columns are
            // used; if those are also missing the query is rejected here, before any SQL runs.
            SelectColumns selectCols = getSelectColumns( query );
            if ( selectCols == null )
                throw new ConnectionBusRuntimeException( "Query has no select columns." );

            // Counts attempts: the first failure moves it to 2 and the second to 3, so a third
            // failing attempt rethrows, giving at most three executions.
            int nCounter = 1;

            while (true) {
                // Recomputed on each attempt, so a retry gets only the time that remains. Example:
                // 0.4 s left truncates to 0 seconds and is raised to 1, while no deadline gives 0,
                // which registerStatement treats as no timeout.
                int timeLeft = deadline.isDefined()?Math.max((int)deadline.get().timeLeft().toSeconds(), 1):0; // At least 1 second.

                // The profiler's enter call is paired with logExitDatabase in the finally block,
                // so every attempt, failed or not, is closed off in the profiler.
                Future monitorJdbcCall = databaseProfiler.logEnterDatabase(mxcontext, qsb.toString());
                try
                {
                    result = execRetrieveQuery( context, c, query, timeLeft, selectCols, qsb );

                    if ( loggerRetrieve.isTraceEnabled() ) {
                        loggerRetrieve.trace(sqlLog(context, result.toString()));
                    }

                    break;
                }
                catch ( SQLException e )
                {
                    String sqlState = e.getSQLState();
                    if ( sqlState == null )
                    {
                        loggerRetrieve.error( "JdbcDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: " + e.getMessage(), e );
                        throw e;
                    }

                    // SQLSTATE class 08 is the standard class for connection exceptions; those and
                    // class 57 states other than a cancel count as a broken connection worth
                    // retrying.
                    if ( sqlState.startsWith( "08" ) || ( sqlState.startsWith( "57" ) && !sqlState.equals( "57014" ) ) ) // 57014 = QUERY CANCELLED
                    {
                        loggerRetrieve.error( "JdbcDataStore::execRetrieveQuery failed with SQLState: " + sqlState +
                                ", error code: " + e.getErrorCode() + ", message: " + e.getMessage(), e );

                        if ( nCounter == 3 ) throw e;
                        nCounter++;

                        loggerRetrieve.info( "Trying to clean up and reset connection pooling mechanism..." );
                        // Discard the failed connection properly.
                        closeConnectionImmediately( context, c );

                        // Recreate a new connection
                        c = getRecreatedConnection();

                        // Retrying to execute the query
                        continue;
                    }

                    // Cancellation is reported as a user-facing timeout, after logging the SQL,
                    // the action stack and the user so the slow query can be traced.
                    if ( sqlState.equals( "57014" ) || sqlState.equals( "HY008" ) ) // 57014 HY008 = QUERY CANCELLED
                    {
                        loggerRetrieve.warn( "Query timeout. Query execution took more time than " + timeLeft + " seconds." + System.lineSeparator()
                                + "Query: " + query.toString() + System.lineSeparator()
                                + "Action stack metainfo: " + getActionStackMetaInfoAsString(mxcontext) + System.lineSeparator()
                                + "User: " + ( context.sessionContext().userName() != null ? context.sessionContext().userName() : "undefined or system session" )
                                , e );

                        throw new UserException( UserException.ExceptionCategory.Custom, "Timeout. The data took too long to load." , e );
                    }
                    throw e;
                }
                finally {
                    databaseProfiler.logExitDatabase(mxcontext, monitorJdbcCall);
                }
            }
        }
        // Close the connection unless the result still needs it.
        finally
        {
            // A null result means execution failed, so the connection is always released then; a
            // successful table that must keep its connection leaves it open for the data it still
            // reads.
            if ( result == null || !result.mustKeepConnection() )
                closeConnection( context.transactionContext(), c );
        }
        return result;
    }

    /**
     * Fetches the plan on the same connection the query will run on, before execution, and labels
     * it "Query Plan" either in the query context or as a plain prefix.
     */
    private String queryPlanLog(Connection connection, QueryStringBuilder qsb, ExecutionContext context) {
        if (context.queryContext().isDefined()) {
            QueryContext queryContext = context.queryContext().get();
            return queryContext.withQuery(QUERY_PLAN, configurator.queryPlan(connection, qsb, loggerQueriesPlan));
        } else {
            return QUERY_PLAN + ": " + configurator.queryPlan(connection, qsb, loggerQueriesPlan);
        }
    }

    /**
     * Executes query and returns datatable.
     * If an exception is thrown, the calling method must close the connection.
     */
    private InternalDataTable execRetrieveQuery( ExecutionContext context, Connection c, SelectQuery query, int timeoutInSeconds, SelectColumns selectColumns, QueryStringBuilder qsb ) throws SQLException, DravivoException {
        // Without parameters a plain Statement runs the SQL text directly; with parameters a
        // PreparedStatement is filled in order, with JDBC indexes starting at 1.
        List<ValueUnknown> params = qsb.getParameterValues();
        Statement stmt = null;
        StatementHolder sh = null;
        InternalDataTable result;
        // Counted before execution, so failed selects are included in the statistic.
        InternalConnectionBusStatistics.COUNT_SELECTS.getAndIncrement();

        // The plan lookup runs only when debug logging is on, because it costs an extra database
        // round trip.
        if ( loggerQueriesPlan.isDebugEnabled() ) {
            loggerQueriesPlan.debug(queryPlanLog(c, qsb, context));
        }
        ResultSet rs;
        try
        {
            if ( params == null || params.size() == 0 )
            {
                // Execute query
                Statement st = c.createStatement();
                stmt = st;
                sh = registerStatement( st, qsb.toString(), timeoutInSeconds );
                rs = st.executeQuery( qsb.toString() );
            }
            else
            {
                PreparedStatement ps = c.prepareStatement( qsb.toString() );
                stmt = ps;

                // Fill any parameters into statement
                int nParam = 0;
                int nParamCount = params.size();
                while ( nParam != nParamCount )
                {
                    ValueUnknown param = params.get( nParam );
                    Object value = param.getParameterValue();

                    if ( loggerRetrieve.isTraceEnabled() ) {
                        String s = getStringValue( value );
                        loggerRetrieve.trace(String.format("Adding select query param: %d: '%s'", Integer.valueOf(nParam+1), s));
                    }

                    // Set the value inside the prepared statement
                    if (value instanceof Timestamp) {
                        Timestamp ts = (Timestamp)value;
                        Calendar cal = getUtcCalendar();
                        ps.setTimestamp( nParam + 1, ts, cal );
                    } else {
                        ps.setObject( nParam + 1, value );
                    }
                    nParam++;
                }

                // Registered after all parameters are bound, so the holder's parameter list
                // matches the executed statement for slow-query logging.
                sh = registerStatement( ps, qsb.toString(), timeoutInSeconds, params );

                // A positive position selects a later result set of a multi-result statement.
                // Example: position 2 calls getMoreResults twice after execute, which moves past
                // the first two results and returns the third.
                if (qsb.getResultSetPosition() > 0) {
                    ps.execute();

                    for (int rsI = 0; rsI < qsb.getResultSetPosition(); rsI++) {
                        ps.getMoreResults();
                    }

                    rs = ps.getResultSet();
                } else {
                    rs = ps.executeQuery();
                }
            }
        }
        catch ( Exception e )
        {
            // On failure only the statement is closed here; as the Javadoc says, the caller owns
            // the connection and releases it.
            closeStatementQuietly( stmt );
            throw e;
        }
        finally
        {
            // Unregistering happens right after execution and before rows are fetched, so the
            // slow-query duration covers execution only, and shutdown can no longer cancel this
            // statement while rows are read.
            unregisterStatement( context, sh );
        }

        try
        {
            result = getEmptyDataTable( query.getName(), selectColumns );
            fillDataTable( context.transactionContext(), c, rs, stmt, selectColumns, result );
        }
        catch ( Exception e )
        {
            closeStatementQuietly( stmt );
            throw e;
        }
        // When a binary column keeps the connection, the statement also stays open; it was handed,
        // with the connection, to the ConnectionCloser created in fillDataTable.
        if ( !result.mustKeepConnection() )
            stmt.close();

        return result;
    }

    /**
     * A null statement, such as when createStatement itself failed, is ignored, and a close error
     * is only logged so the original exception keeps propagating.
     */
    private void closeStatementQuietly( Statement stmt ) {
        if ( stmt == null )
            return;
        try
        {
            stmt.close();
        }
        catch ( SQLException e )
        {
            logger.error( "Error on closing JDBC statement.", e );
        }
    }

    /**
     * Fills the rows of the result set into the datatable.
     */
    private void fillDataTable( Option<TransactionContext> tc, Connection c, ResultSet rs, Statement stmt, SelectColumns selectColumns, InternalDataTable result ) throws SQLException
    {
        // Types are read once per query rather than for every row; the array is indexed like the
        // select columns, including object-access columns, whose entries are not used.
        IMetaPrimitive.PrimitiveType[] columnTypes = getPrimitiveTypes( selectColumns );

        // Fill any retrieved data into the datatable
        InternalDataRow row;
        int nColumnCount = selectColumns.size(),
            i;

        ResultSetToDataTableConverter converter = new ResultSetToDataTableConverter( getMapper() );
        boolean bCheckRemained = false;
        // The closer receives the transaction context, this store, the connection and the
        // statement, so values that outlive this method can release them later.
        ConnectionCloser connectionCloser = new ConnectionCloser( tc, this, c, stmt );

        Calendar calGmt = getUtcCalendar();

        while ( rs.next() )
        {
            row = result.createRow();
            // Stays null for rows when the query has no object-access columns, and becomes an
            // empty list when such columns exist but all evaluate to false.
            List moa = null;
            for ( i = 0; i != nColumnCount; i++ )
            {
                // Columns with a MetaObjectAccess don't get stored as values in the datatable, but are collected per row.
                if ( selectColumns.get( i ) instanceof ObjectAccessCaseExpr )
                {
                    if ( moa == null ) moa = new ArrayList<>();
                    // The column holds a boolean flag; only when it is true is the expression's
                    // meta object access recorded for this row.
                    if ( rs.getBoolean( i + 1 ) )
                        moa.add( ( (ObjectAccessCaseExpr) selectColumns.get( i ) ).getMetaObjectAccess() );
                }
                else
                {
                    IMetaPrimitive.PrimitiveType type = columnTypes[ i ];
                    // Binary columns keep the connection open
                    if ( Objects.equals(IMetaPrimitive.PrimitiveType.Binary, type) )
                    {
                        result.setKeepConnection( true );
                        bCheckRemained = true;
                    }
                    // The value is stored at select-column index i, and the result-set column is
                    // read through the converter with the same UTC calendar used for parameters.
                    row.setValue( i, converter.getResultSetValue( rs, calGmt, i,  type, connectionCloser ) );
                }
            }
            row.setMetaObjectAccessList( moa );
            result.addRow( row );

            // Stop after the first row once a binary column keeps the connection open
            if ( bCheckRemained ) break;
        }
    }

    /**
     * Returns one entry per select column in select order, which fillDataTable relies on when
     * indexing by column position.
     */
    private IMetaPrimitive.PrimitiveType[] getPrimitiveTypes(SelectColumns selectColumns)
    {
        int nColumnCount = selectColumns.size();
        IMetaPrimitive.PrimitiveType[] result = new IMetaPrimitive.PrimitiveType[ nColumnCount ];
        for ( int i = 0; i != nColumnCount; i++ )
        {
            result[ i ] = selectColumns.get( i ).getPrimitiveType();
        }
        return result;
    }

    private SelectColumns getSelectColumns( SelectQuery query )
    {
        SelectColumns selectCols = query.getSelectColumns();
        if ( selectCols == null && query.isUnion() )
        {
            List<SelectQuery> selectQueries = query.getSelectQueries();
            if ( selectQueries != null && selectQueries.size() > 0 )
            {
                // use only the first select query, for union query all columns in count and type should be equal
                selectCols = selectQueries.get( 0 ).getSelectColumns();
            }
        }
        return selectCols;
    }

    /**
     * Builds the schema in select order, leaving out object-access columns, and returns an empty
     * READ table ready for fillDataTable to add rows to.
     */
    private InternalDataTable getEmptyDataTable( String name, SelectColumns selectColumns ) throws ConnectionBusException
    {
        InternalDataTableSchema schema = new InternalDataTableSchema ( name );
        int selectColumnsCount = selectColumns.size();
        for ( int i = 0; i != selectColumnsCount; i++ )
        {
            SelectColumn selectColumn = selectColumns.get( i );

            // an ObjectAccessCaseExpr is not part of the schema
            if ( selectColumn instanceof ObjectAccessCaseExpr )
                continue;

            addDataColumnSchema( schema, selectColumn );
        }

        InternalDataTable result = new InternalDataTable( schema, StoreType.READ  );

        // The schema is fully built here, so it does not need to be validated afterwards.
        result.setMustValidateSchema( false );

        return result;
    }

    /**
     * When a column maps to a stored attribute, its key flags, meta object name and meta primitive
     * are copied into the schema; otherwise only a named column is added. Only a direct
     * DsSelectorLocation uses its column name; aggregates and subqueries keep their select alias
     * even when a location was found for them.
     */
    private InternalDataColumnSchema addDataColumnSchema( InternalDataTableSchema schema, SelectColumn selectColumn )  throws ConnectionBusException
    {
        DsSelectorLocation dsSelectorLocation = getDsSelectorLocationIfNeeded( selectColumn );
        String alias = selectColumn instanceof DsSelectorLocation ? dsSelectorLocation.getColumnName() : selectColumn.getAlias();
        InternalDataColumnSchema result;
        if ( dsSelectorLocation == null )
            result = schema.addColumn( alias );
        else
        {
            result = schema.addColumn( alias, dsSelectorLocation.isPrimaryKey(), dsSelectorLocation.isForeignKey() );
            result.setMetaObjectName( dsSelectorLocation.getMetaObjectName() );
            result.setMetaPrimitive( dsSelectorLocation.getMetaPrimitive() );
        }

        // Security columns are reduced to their member names; a null set stays null instead of
        // becoming empty.
        Set<SelectColumnInfo> securityColumnNames = selectColumn.getSecurityColumnNames();
        result.setSecurityColumnNames( securityColumnNames == null?
            null
            :
            securityColumnNames.stream().map( si -> si.getMemberName() ).collect( Collectors.toSet() )
        );

        return result;
    }

    /**
     * Finds the stored attribute whose meaning a select column's result carries, or null. MIN and
     * MAX return a value of the column itself, so they keep its location, while any other
     * aggregate function does not.
     */
    private DsSelectorLocation getDsSelectorLocationIfNeeded( SelectColumn selectColumn )  throws ConnectionBusException
    {
        if ( selectColumn instanceof DsSelectorLocation )
            return (DsSelectorLocation) selectColumn;
        else if ( selectColumn instanceof AggregateExpr )
        {
            AggregateExpr aggregateExpr = (AggregateExpr) selectColumn;
            if ( aggregateExpr.getExpr() instanceof DsSelectorLocation )
            {
                switch ( aggregateExpr.getAggregateFunction() )
                {
                    case MIN:
                    case MAX:
                        return (DsSelectorLocation) aggregateExpr.getExpr();
                }
            }
        }
        else if (selectColumn instanceof SubQuery )
        {
            SubQuery subQuery = (SubQuery) selectColumn;
            if (subQuery.getQuery() != null && subQuery.getQuery().getSelectColumns() != null && subQuery.getQuery().getSelectColumns().size() > 0)
            {
                //For (sub) multi select queries we take result translation of first selectcolumn
                DsSelectorLocation dsSelectorLocation = getDsSelectorLocationIfNeeded(subQuery.getQuery().getSelectColumns().get(0));
                if (dsSelectorLocation != null)
                {
                    // Cloned so that changing the key flags does not alter the subquery's own
                    // column. Example: a subquery selecting a primary key id yields a column
                    // marked as foreign key here.
                    dsSelectorLocation = dsSelectorLocation.clone();
                    // if result translation is primary key then sub query result saved as foreign key.
                    if (dsSelectorLocation.isPrimaryKey())
                    {
                        dsSelectorLocation.setPrimaryKey(false);
                        dsSelectorLocation.setForeignKey(true);
                    }
                }
                return dsSelectorLocation;
            }
        }

        return null;
    }

    /**
     * Tables are processed one at a time in the collection's iteration order; a READ table or any
     * other type rejects the whole call when it is reached, after earlier tables have already been
     * sent.
     */
    public void store( InternalStoreRequest request, Collection<InternalDataTable> tables ) throws ConnectionBusException {
        for (InternalDataTable table : tables)
        {
            switch (table.getStoreType()) {
                case CREATE:
                    execCreateQueries( request, table );
                    break;
                case UPDATE:
                    execUpdateQueries( request, table );
                    break;
                case DELETE:
                    execDeleteQueries( request, table );
                    break;
                default:
                    throw new ConnectionBusRuntimeException( table.getStoreType() + " store type not allowed here." );
            }
        }
    }

    /**
     * Database details are read first, so the product, driver and the mapper's version numbers are
     * set before the configurator's own post-initialisation runs.
     */
    public void postInitialize() {
        updateDatabaseInfo();
        configurator.postInitialize();
    }

    private void updateDatabaseInfo() {
        logger.debug( "Trying to create initial database connection..." );
        logger.debug( getInfo() );
        // Try-with-resources closes this probe connection directly with Connection.close once the
        // metadata has been read.
        try ( Connection c = getConnection() )
        {
            DatabaseMetaData meta = c.getMetaData();

            databaseInfo = meta.getDatabaseProductName() + ' ' + meta.getDatabaseProductVersion();
            driverInfo = meta.getDriverName() + ' ' + meta.getDriverVersion();

            // Save database info to get the features available
            final Mapper mapper = getMapper();
            // The mapper receives the server's major and minor version so version-dependent
            // features can be chosen from it.
            mapper.setMajorDatabaseVersion( meta.getDatabaseMajorVersion() );
            mapper.setMinorDatabaseVersion( meta.getDatabaseMinorVersion() );
        }

        catch ( SQLException e )
        {
            throw new ConnectionBusRuntimeException( e );
        }
        logger.info( getInfo() );
    }

    /**
     * Inside a transaction the connection belongs to the transaction manager; otherwise a new one
     * comes from the pool and the caller must close it.
     */
    public Connection getConnection( ExecutionContext context ) throws SQLException {
        Connection connection;
        if ( context.isInTransaction() ) {
            connection = transactionConnectionManager.getConnection(context);
        } else {
            connection = getConnection();
        }
        return connection;
    }

    @Override
    public Connection getConnection( InternalStoreRequest request ) throws SQLException {
        Connection connection;
        if ( request.getExecutionContext().isInTransaction() ) {
            connection = transactionConnectionManager.getConnection( request.getExecutionContext() );
        } else if ( request.mustUseTransaction() ) {
            connection = request.getConnection();
            if ( connection == null ) {
                connection = getConnection();
                connection.setAutoCommit( false );
                request.setConnection( connection );
            }
        } else {
            connection = getConnection();
        }
        return connection;
    }

    public Connection getConnection() throws SQLException {
        return connectionManager.getConnection();
    }

    /**
     * Resets the pool first so the retry does not get another connection from the same failed
     * state.
     */
    private Connection getRecreatedConnection() throws SQLException {
        connectionManager.reset();
        return getConnection();
    }

    @Override
    public StatementHolder registerStatement( Statement stmt, String statement, int timeoutInSeconds ) throws SQLException {
        return registerStatement( stmt, statement, timeoutInSeconds, null );
    }

    /**
     * A timeout of 0 or below leaves the driver default, which means waiting indefinitely; the
     * holder is stored before the timeout is set, so it is registered even if setQueryTimeout
     * throws.
     */
    private StatementHolder registerStatement( Statement stmt, String statement, int timeoutInSeconds, List<ValueUnknown> params ) throws SQLException {
        StatementHolder result = new StatementHolder( stmt, statement, statementCounter.getAndIncrement(), params );
        statementHolders.put( result.getId(), result );

        if ( timeoutInSeconds > 0 ) // 0 means: wait indefinitely
            stmt.setQueryTimeout( timeoutInSeconds );

        return result;
    }

    @Override
    public void unregisterStatement(ExecutionContext context, StatementHolder sh) {
        if ( sh != null ) {
            if ( this.logMinDurationQuery != null && this.logMinDurationQuery.intValue() > -1 )
            {
                // Example: a query taking 2345 ms with a threshold of 1000 is logged as 2 seconds
                // and 345 milliseconds.
                long durationInMs = (System.nanoTime() - sh.getStartTime()) / 1000000;
                if ( durationInMs >= this.logMinDurationQuery.intValue() )
                {
                    long durationInSec = durationInMs / 1000;
                    int durationInMsOfSec = (int) (durationInMs % 1000);

                    // Log the slow query with its duration
                    loggerQueries.warn( String.format( "Query executed in %d seconds and %d milliseconds: %s",
                        Long.valueOf( durationInSec ),
                        Integer.valueOf( durationInMsOfSec ),
                        sh.getQuery() ) );

                    // Log params
                    if ( loggerQueries.isDebugEnabled() )
                    {
                        List<ValueUnknown> params = sh.getParameterValues();
                        if ( params != null )
                        {
                            for ( int i = 0; i != params.size(); i++ )
                            {
                                loggerQueries.debug( String.format( "Query param: %d: '%s'", Integer.valueOf( i + 1 ), getStringValue( params.get( i ).getParameterValue() ) ) );
                            }
                        }
                    }

                    if ( loggerQueries.isTraceEnabled() )
                    {
                        IContext c = context.underlyingContext();
                        loggerQueries.trace( "Query: " + sh.getQuery() + System.lineSeparator()
                            + "Action stack metainfo: " + getActionStackMetaInfoAsString(c) + System.lineSeparator()
                            + "User: " + ( context.sessionContext().userName() != null ? context.sessionContext().userName() : "undefined or system session" )
                        );
                    }
                }
            }
            statementHolders.remove( sh.getId() );
        }
    }

    @Override
    public void resetConnection() {
        connectionManager.reset();
    }

    /**
     * With a transaction context only the statement is closed here and the connection is handed
     * back to the transaction manager; without one the pool closes both.
     */
    public final void closeConnection( Option<TransactionContext> tc, Connection c, Statement stmt ) {
        if ( tc.isDefined() ) {
            closeStatementQuietly( stmt );

            transactionConnectionManager.closeConnection(tc.get());
        } else {
            closeConnection( c, stmt );
        }
    }

    /**
     * A non-null statement is closed together with its connection by the pool; with only a
     * connection it alone is closed, and when both are null nothing happens.
     */
    public final void closeConnection( Connection c, Statement stmt ) {
        if ( stmt != null ) {
            connectionManager.closeStatementAndConnection( stmt );
        } else if ( c != null ) {
            closeConnection( c );
        }
    }

    public void closeConnection( Option<TransactionContext> tc, Connection c ) {
        if ( tc.isDefined() ) {
            transactionConnectionManager.closeConnection(tc.get());
        } else {
            closeConnection( c );
        }
    }

    public void closeConnection( Connection c ) {
        connectionManager.closeConnection( c );
    }

    /**
     * For transaction-bound requests only the statement is closed; the connection stays stored on
     * the request for the later statements of the same request.
     */
    @Override
    public final void closeConnection( InternalStoreRequest request, Connection c, Statement stmt ) {
        if ( !request.mustUseTransaction() ) {
            closeConnection( request.getExecutionContext().transactionContext(), c, stmt );
        } else {
            closeStatementQuietly( stmt );
        }
    }

    /**
     * Used only for broken connections during retries; if closing fails, the pool is told to
     * invalidate the connection instead of reusing it.
     */
    private final void closeConnectionImmediately( ExecutionContext context, Connection c ) {
        if ( context.isInTransaction() ) {
            throw new ConnectionBusRuntimeException( "Connection is invalid, but it is subject of a transaction." );
        }
        try {
            c.close();
        } catch ( SQLException e ) {
            connectionManager.invalidateConnection(c);
            logger.error( "Error on closing JDBC connection. " + e.getLocalizedMessage() );
        }
    }

    public void commitTransaction( UUID transactionId ) {
        transactionConnectionManager.commitTransaction( transactionId );
    }

    public UUID startTransaction() {
        return transactionConnectionManager.startTransaction();
    }

    public UUID addSavepoint( UUID transactionId ) {
        return transactionConnectionManager.addSavepoint( transactionId );
    }

    public void removeSavepoint( UUID transactionId, UUID savepointId ) {
        transactionConnectionManager.removeSavepoint( transactionId, savepointId );
    }

    public void rollbackTransaction( UUID transactionId ) {
        transactionConnectionManager.rollbackTransaction( transactionId );
    }

    public void rollbackSavepoint( UUID transactionId, UUID savepointId ) {
        transactionConnectionManager.rollbackSavepoint( transactionId, savepointId );
    }

    public boolean isTransactionAlive( UUID transactionId ) {
        return transactionConnectionManager.isTransactionAlive(transactionId);
    }

    @Override
    public ConnectionBusException getCorrectException( String errorMessage, Exception e )
    {
        // Only an SQLException gets the state, code and chained details appended; any other
        // exception keeps the plain message and is attached as the cause.
        StringBuilder sb = new StringBuilder( errorMessage );
        if (e instanceof SQLException)
        {
            sb.append( toCorrectExceptionMessage((SQLException)e) );
        }
        return new ConnectionBusException( sb.toString() , e );
    }

    @Override
    public String toCorrectExceptionMessage( SQLException e )
    {
        // Example output for state S and code N is " (SQL State: S, Error Code: N)", followed by "
        // Detail Message: a, b" when the exception has chained exceptions.
        StringBuilder sb = new StringBuilder();
        sb.append( " " );
        sb.append( "(SQL State: " );
        sb.append( e.getSQLState() );
        sb.append( ", Error Code: " );
        sb.append( e.getErrorCode() );
        sb.append( ')' );
        if( e.getNextException() != null ) {
            // SQLException iteration visits this exception and then its chained causes and next
            // exceptions, which is why the first element is skipped.
            sb.append( StreamSupport.stream( e.spliterator(), false )
                .skip( 1 ) // The first exception is skipped since it's already included in the previous string.
                .map( Throwable::toString )
                .collect( Collectors.joining( ", ", " Detail Message: ", "" ) ) );
        }
        return sb.toString();
    }

    public DbmsType getDbmsType() {
        return dbmsType;
    }

    public JdbcDataStoreConfigurator getConfigurator() {
        return configurator;
    }

    public DatabaseConfiguration getConfiguration() {
        return configurator.getConfiguration();
    }

    @Override
    public String toString() {
        return getInfo();
    }

    /**
     * Example: "Database: <product> <version>, name: 'id'" followed by a line "Driver: <name>
     * <version>". Before postInitialize only the quoted identifier is shown and the driver part
     * reads "null".
     */
    public String getInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "Database: " );
        if ( databaseInfo != null )
        {
            sb.append( databaseInfo );
            sb.append( ", name: " );
        }

        sb.append( '\'' );
        sb.append( getIdentifier() );
        sb.append( '\'' );
        sb.append( System.lineSeparator() );
        sb.append( "Driver: " );
        sb.append( driverInfo );
        return sb.toString();
    }

    public void shutdown() {
        // Copying the values gives a snapshot, so statements can be cancelled while other threads
        // register or unregister. Open transactions are rolled back only after all cancels have
        // been issued.
        ArrayList<StatementHolder> list = new ArrayList<>( statementHolders.values() );
        if ( list.size() > 0 ) {
            logger.warn( list.size() + ( list.size() == 1 ? " query" : " queries" ) + " will be canceled." );
            for ( StatementHolder sh : list ) {
                sh.cancel();
            }
        }
        transactionConnectionManager.rollbackAll();
    }

    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }
    
    @SuppressWarnings("unchecked")
    public final String getActionStackMetaInfoAsString(IContext c)
    {
        StringBuilder sb = new StringBuilder();
        
        // The raw cast lets the action stack be read as CoreActions; the Stack iterator goes from
        // the first pushed action to the last, so the outermost action comes first, one line each.
        Stack<CoreAction> cs = (Stack<CoreAction>) (Stack) c.getActionStack();
        Iterator<CoreAction> csi = cs.iterator();
        
        while (csi.hasNext()) {
            CoreAction ca = csi.next();
            sb.append(ca.getMetaInfo().toString()).append(System.lineSeparator());
        }
        
        return sb.toString();
    }
}
