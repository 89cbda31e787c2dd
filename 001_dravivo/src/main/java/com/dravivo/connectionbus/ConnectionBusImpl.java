/*
 * Runs the data layer's lifecycle and request path as an OSGi component. The container injects
 * configuration, logging, the minibus and any number of data source query handlers through the
 * setter methods. `initialize` builds the model, parser, thread pools, JDBC data store and
 * synchronization manager, and sets the state to STARTED. From there the state advances in a fixed
 * order: `collectDatabaseSynchronizationInformation` analyzes the schema, `executeDDLCommands`
 * applies it, and `postInitialize` creates the identifier pool and marks the bus RUNNING. Get and
 * store requests run the license check, attach an execution context and go to the
 * `RequestAnalyzer`, while transaction calls go straight to the data store.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler;
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping;
import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.StoreRequest;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.configuration.MainDatabaseConfiguration;
import com.dravivo.connectionbus.configuration.QueryHandlerConfiguration;
import com.dravivo.connectionbus.configuration.SourceDatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DbmsType;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.handler.RemoteKeyMappingImpl;
import com.dravivo.connectionbus.modelsynchronization.SynchronizationManager;
import com.dravivo.connectionbus.modelsynchronization.SystemVersionTableUpdater;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.QueryBuilderHandler;
import com.dravivo.connectionbus.retrieve.RemoteSourceVerifier;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter;
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter;
import com.dravivo.connectionbus.retrieve.requests.InternalAutoNumberNextValueGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalLimitedXPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalXPathTextGetRequest;
import com.dravivo.connectionbus.store.BinaryStoreRequest;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.connectionbus.store.ObjectStoreRequest;
import com.dravivo.connectionbus.util.DecimalRounder;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.SessionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler;
import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator;
import com.dravivo.datastorage.dependentqueries.impl.DependentQueriesGenerator;
import com.dravivo.datastorage.model.Model;
import com.dravivo.datastorage.model.ModelConverter;
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver;
import com.dravivo.datastorage.query.plans.Select;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.QueryParserImpl;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

import scala.Function0;
import scala.Option;
import scala.collection.JavaConverters;
import scala.jdk.javaapi.OptionConverters;
import scala.runtime.BoxedUnit;

@Component
public class ConnectionBusImpl implements ConnectionBus, ConnectionBusExt  {

    /**
     * Null until the first `initialize`, and null again after `shutdown`; the lifecycle methods
     * call `ordinal()` on it, so they need `initialize` to have run first.
     */
    private ConnectionBusState state;
    public static final Version VERSION = Version.parse("4.2");
    /**
     * Lifecycle steps in declaration order. `collectDatabaseSynchronizationInformation` and
     * `postInitialize` compare ordinals, so reordering the constants changes which transitions are
     * allowed.
     */
    public enum ConnectionBusState {
        STARTED("started"),
        HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),
        DB_HAS_SYNCED("database has synced"),
        RUNNING("running");

        /**
         * Readable text that `toString` returns, for use in messages instead of the constant name.
         */
        private final String _description;
        ConnectionBusState(String description) {
            _description = description;
        }

        @Override
        public String toString() {
            return _description;
        }
    }

    private RequestAnalyzer requestAnalyzer;
    private ConnectionBusCache connectionBusCache;
    private ILogNode logger;
    private ILogManager logManager;
    private DataStorageConfiguration dataStorageConfiguration;
    private QueryHandlerConfiguration queryHandlerConfiguration;
    private DatabaseConfiguration mainDatabaseConfiguration;
    private DatabaseConfiguration sourceDatabaseConfiguration;
    /**
     * Created in `initialize` as a cached thread pool. `execute(RunnableFuture)` and the
     * identifier pool run work on it, and `shutdown` stops it.
     */
    private ThreadPoolExecutor pool = null;
    private ScheduledThreadPoolExecutor scheduledPool = null;
    /**
     * Holds the analysis result between `collectDatabaseSynchronizationInformation` and
     * `executeDDLCommands`. The latter sets it back to null, so a second execution only logs a
     * warning.
     */
    private DatabaseSynchronizationInformation dbSynchronizationInformation;
    private ICore core;
    private ConnectionBusConfig config;
    /**
     * Invoked at the start of every get and store `doRequest` before any other work.
     */
    private Function0<BoxedUnit> licenseCheck;
    private TokenResolverCreator tokenResolverCreator;
    private JdbcDataStore dataStore;
    private ConnectionManager connectionManager;
    private QueryParser queryParser;
    /**
     * Zero means no embedded HSQLDB server has been started yet. After the first successful start
     * it keeps the port, so later GUI launches reuse that server.
     */
    private int hsqldbServerPort;
    private InternalConnectionBusStatistics statistics = new InternalConnectionBusStatistics();
    private DecimalRounder decimalRounder;
    /**
     * Assigned only in `postInitialize`. Identifier requests, `newIdentifier` and
     * `getEntityIdsByUUID` all need that step to have happened.
     */
    private IdentifierPool identifierPool;
    private SynchronizationManager synchronizationManager;
    private Model model;
    private OQLTreeIdentifierToModelResolver queryModelResolver;
    private DependentQueriesGenerator dependentQueriesGenerator;
    private AggregateQueryGenerator aggregateQueriesGenerator;
    private RemoteSourceVerifier remoteSourceVerifier;
    private final AccessRulesHandler accessRulesHandler = new AccessRulesHandler();
    private IDomainModelUtil domainModelUtil;
    /**
     * Handlers registered by the container through `addDataSourceQueryHandler` and removed through
     * `removeDataSourceQueryHandler`. Lookups by name return the first match in insertion order.
     */
    private List<DataSourceQueryHandler> dataSourceQueryHandlers = new ArrayList<>();
    private ConnectionMinibus connectionMinibus;

    @Reference
    public void setLogManager(ILogManager logManager) {
        // The logger is derived here, and `initialize` writes to it, so this setter has to run
        // before `initialize`.
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ConnectionBus");
    }

    @Reference
    public void setMainDatabaseConfiguration(MainDatabaseConfiguration mainDatabaseConfiguration) {
        this.mainDatabaseConfiguration = mainDatabaseConfiguration;
    }

    @Reference
    public void setSourceDatabaseConfiguration(SourceDatabaseConfiguration sourceDatabaseConfiguration) {
        this.sourceDatabaseConfiguration = sourceDatabaseConfiguration;
    }

    @Reference
    public void setDataStorageConfiguration(DataStorageConfiguration dataStorageConfiguration) {
        this.dataStorageConfiguration = dataStorageConfiguration;
    }

    @Reference
    public void setQueryHandlerConfiguration(QueryHandlerConfiguration queryHandlerConfiguration) {
        this.queryHandlerConfiguration = queryHandlerConfiguration;
    }

    /**
     * With MULTIPLE cardinality the container calls this once for each handler it binds, so the
     * list can hold zero or more entries.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE)
    public void addDataSourceQueryHandler(DataSourceQueryHandler handler) {
        dataSourceQueryHandlers.add(handler);
    }

    @Reference
    public void setConnectionMinibus(ConnectionMinibus connectionMinibus) {
        this.connectionMinibus = connectionMinibus;
    }

    public void removeDataSourceQueryHandler(DataSourceQueryHandler handler) {
        dataSourceQueryHandlers.remove(handler);
    }

    /**
     * These three flags are read from the injected configuration on every call, not cached, so
     * they follow whatever that object currently reports.
     */
    public boolean useNewQueryHandler() {
        return queryHandlerConfiguration.useNewQueryHandler();
    }
    public boolean queryHandlerFallback() {
        return queryHandlerConfiguration.queryHandlerFallback();
    }
    public boolean failOnQueryDifference() {
        return queryHandlerConfiguration.failOnQueryDifference();
    }

    public OQLTreeIdentifierToModelResolver getQueryModelResolver() {
        return queryModelResolver;
    }

    public DependentQueriesGenerator getDependentQueriesGenerator() {
        return dependentQueriesGenerator;
    }

    public AggregateQueryGenerator getAggregateQueriesGenerator() {
        return aggregateQueriesGenerator;
    }

    public RemoteSourceVerifier getRemoteSourceVerifier() {
        return remoteSourceVerifier;
    }

    public AccessRulesHandler getAccessRulesHandler() {
        return accessRulesHandler;
    }

    public QueryParser getQueryParser() {
        return queryParser;
    }


    public ConnectionBusConfig getConfig() {
        return config;
    }

    public TokenResolverCreator getTokenResolverCreator() {
        return tokenResolverCreator;
    }

    public IDomainModelUtil getDomainModelUtil() {
        return domainModelUtil;
    }

    public DataStorageConfiguration getDataStorageConfiguration() {
        return this.dataStorageConfiguration;
    }

    /**
     * Uses `Objects.equals`, so a null name matches a handler whose `name()` is null. It returns
     * an empty Optional when nothing matches.
     */
    public Optional<DataSourceQueryHandler> getDataSourceQueryHandler(String name) {
        return dataSourceQueryHandlers.stream()
                .filter(handler -> Objects.equals(handler.name(), name))
                .findFirst();
    }

    /**
     * Builds a new mapping on each call from the current model. Before `initialize` the model
     * field is still null.
     */
    public RemoteKeyMapping getRemoteKeyMapping() {
        return new RemoteKeyMappingImpl(this, this.model);
    }

    public ExecutorService getThreadPool() {
        return pool;
    }

    public ScheduledThreadPoolExecutor getScheduledThreadPool() {
        return scheduledPool;
    }

    public JdbcDataStoreConfigurator loadJdbcDataStoreConfigurator(DatabaseConfiguration configuration) {
        return connectionMinibus.loadJdbcDataStoreConfigurator(configuration);
    }


    /**
     * Each call reassigns core, config, license check, token resolver, rounder, model, resolver
     * and query generators. The parser and connection manager are only created when null, and the
     * pools, data store and synchronization manager only when state is null. That is the first
     * call or the first call after `shutdown`, so a repeated `initialize` keeps those existing
     * instances.
     */
    public DatabaseSynchronizationInformation initialize(ICore core,
                                                         ConnectionBusConfig config,
                                                         Function0<BoxedUnit> licenseCheck,
                                                         TokenResolverCreator tokenResolverCreator,
                                                         DatabaseProfiler profiler) {
        this.core = core;
        this.config = config;
        this.licenseCheck = licenseCheck;
        this.tokenResolverCreator = tokenResolverCreator;

        this.decimalRounder = new DecimalRounder(config.decimalRoundingMode());

        // This model instance is passed to the parser, resolver, verifier, analyzer and
        // synchronization manager, so they all work against the same structure.
        this.model = ModelConverter.convert(core.getMetaObjects(), core.getMetaAssociations());
        this.queryModelResolver = new OQLTreeIdentifierToModelResolver(this.model);
        this.dependentQueriesGenerator = new DependentQueriesGenerator();
        this.aggregateQueriesGenerator = new AggregateQueryGenerator();

        if (queryParser == null) {
            queryParser = new QueryParserImpl(dataStorageConfiguration, model, logManager);
        }

        if (connectionManager == null) {
            // Requires the minibus to be bound. `shutdown` nulls the minibus and also the
            // connection manager, so initializing again needs `setConnectionMinibus` to have been
            // called again.
            this.connectionManager = connectionMinibus.connectionManager();
        }

        if (this.state == null) {
            domainModelUtil = new DomainModelUtilImpl(model, core);

            pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            // Core size comes from configuration. Remove-on-cancel takes cancelled tasks out of
            // the queue instead of leaving them there until their delay expires.
            scheduledPool = new ScheduledThreadPoolExecutor(dataStorageConfiguration.schedulerThreads());
            scheduledPool.setRemoveOnCancelPolicy(true);

            logger.debug("Initializing Connection Bus...");
            connectionBusCache = new ConnectionBusCache();
            // The data store shares the cache and the scheduled pool created just above, so
            // `shutdown` on those pools affects its scheduled work too.
            dataStore = new JdbcDataStore(core, this.config, this.connectionManager, connectionBusCache, profiler,
                    dataStorageConfiguration.logMinDurationQuery(), getScheduledThreadPool());
            this.remoteSourceVerifier = new RemoteSourceVerifier(model, dataStore.getMapper());

            this.requestAnalyzer = new RequestAnalyzer(this, model, logManager);

            // The synchronization manager gets a method reference to the minibus loader, so
            // configurators are loaded when it needs them rather than here.
            this.synchronizationManager = new SynchronizationManager(dataStore, model, logManager,
                    sourceDatabaseConfiguration, dataStorageConfiguration,
                    connectionMinibus::loadJdbcDataStoreConfigurator, getScheduledThreadPool());
            // Setting STARTED last means a later `initialize` skips this whole block until
            // `shutdown` clears the state.
            this.state = ConnectionBusState.STARTED;
        }

        // Whatever this step returns is what the caller gets, independent of whether the block
        // above ran.
        return ConnectionBusInitializer.apply(this.connectionManager, this.logger).initialize();
    }

    /**
     * Collects the database part of synchronization.
     * The executeDDLCommands method takes care of the execution of DDL statements.
     */
    public synchronized DatabaseSynchronizationInformation collectDatabaseSynchronizationInformation() {

        // Analysis only happens in STARTED. Later calls return the stored result without analyzing
        // again. Once `executeDDLCommands` has cleared it and set DB_HAS_SYNCED, this returns
        // null. If execution left the state at STARTED, the next call analyzes afresh.
        if(state.ordinal() < ConnectionBusState.HAS_GENERATED_SYNC_QUERIES.ordinal()) {
            logger.debug("Analyzing data store...");
            dbSynchronizationInformation = synchronizationManager.analyze();

            // An empty command list skips straight to DB_HAS_SYNCED, so `postInitialize` can
            // proceed without calling `executeDDLCommands`.
            if (dbSynchronizationInformation.getDDLCommands().size() > 0) {
                state = ConnectionBusState.HAS_GENERATED_SYNC_QUERIES;
            } else {
                state = ConnectionBusState.DB_HAS_SYNCED;
            }
        }

        return dbSynchronizationInformation;
    }

    public List<SQLCommand> getInitialDatabaseCommands() {
        return connectionManager.getConfigurator()
                .getInitialDatabaseCommands(getDataStorageConfiguration());
    }


    public void createDatabase() {
        this.connectionManager.getConfigurator()
                .createDatabase();
    }

    /**
     * Only allowed when the main data store is HSQLDB, otherwise it throws. With no configured
     * JDBC URL it starts an embedded server once and connects to it on localhost. With a URL, it
     * opens the management window against that URL instead.
     */
    public void startHsqldbGUI() {
        DatabaseConfiguration configuration = getDataStore().getConfiguration();
        if (!DbmsType.HSQLDB.equals(configuration.dbmsType().get())) {
            throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
        }
        String url;
        if (configuration.jdbcUrl().isEmpty()) {
            if (hsqldbServerPort == 0) {
                Server hsqlServer = new Server();
                hsqlServer.setLogWriter(null);
                int port = findFreePort();
                hsqlServer.setPort(port);

                // Example: a built-in path of /data and database name app produce
                // `file:/data/hsqldb/app/app;ifexists=true`. The ifexists option makes HSQLDB open
                // only an existing database rather than create an empty one.
                StringBuilder dbPathSB = new StringBuilder();
                dbPathSB.append("file:");
                String dbName = configuration.databaseName().get();
                String relativePath = "hsqldb/" + dbName + "/" + dbName;
                dbPathSB.append(new File(mainDatabaseConfiguration.builtInDatabasePath(), relativePath).toString()).append(";ifexists=true");

                hsqlServer.setDatabasePath(0, dbPathSB.toString());
                // The database is registered under an empty alias, which is why the URL built
                // below ends with a bare slash.
                hsqlServer.setDatabaseName(0, "");
                hsqlServer.start();
                // A failed start throws with the server's own error. The port is cached only after
                // a successful start, so the next call tries again.
                if (hsqlServer.getState() != 1) {
                    throw new ConnectionBusRuntimeException("Failed to start HSQLDB server at " + dbPathSB, hsqlServer.getServerError());
                } else {
                    logger.info("Started HSQLDB server at port " + port);
                }
                hsqldbServerPort = port;
            }
            url = "jdbc:hsqldb:hsql://localhost:" + hsqldbServerPort + "/";
        } else {
            url = configuration.jdbcUrl().get();
        }
        // The `--noexit` option keeps closing the manager window from ending the JVM.
        DatabaseManagerSwing.main(new String[]{"--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url", url, "--user", "SA"});
    }

    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed before returning. The
     * port is only known to be free at that moment.
     */
    private int findFreePort() {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        } catch (IOException e) {
            throw new ConnectionBusRuntimeException("Could not find free server port to start HSQLDB server", e);
        }
    }

    public void postInitialize(String adminUser, String adminPassword, String adminName) {
        // Does nothing unless the state is exactly DB_HAS_SYNCED. Calling it before
        // synchronization, or again once RUNNING, is silently ignored.
        if (state.ordinal() != ConnectionBusState.DB_HAS_SYNCED.ordinal()) {
            return;
        }

        // The version table is updated before the data store's own post-initialization, and both
        // happen before the identifier pool exists.
        SystemVersionTableUpdater.update(dataStore, adminUser, adminPassword, adminName);
        dataStore.postInitialize();

        // From here on, identifier requests and `newIdentifier` have a pool to draw from.
        initializeIdentifierPool();

        state = ConnectionBusState.RUNNING;
    }

    public JdbcDataStore getDataStore() {
        return this.dataStore;
    }

    public DatabaseSynchronizationInformation getDbSynchronizationInformation() {
        return this.dbSynchronizationInformation;
    }

    /**
     * Synchronized together with `collectDatabaseSynchronizationInformation`, so analysis and
     * execution on this instance cannot interleave. A null command list counts as zero commands.
     * The resulting state depends on `isReady`: DB_HAS_SYNCED lets `postInitialize` run, while
     * STARTED makes the next collect analyze again.
     */
    public synchronized void executeDDLCommands(ICore core) {
        if (this.dbSynchronizationInformation != null) {
            int numCommands = dbSynchronizationInformation.getDDLCommands() == null ? 0 : dbSynchronizationInformation.getDDLCommands().size();

            if (numCommands > 0) {
                logger.info("Executing " + numCommands + " database synchronization command(s)...");
                synchronizationManager.execute(dbSynchronizationInformation);
                logger.info("Executing database synchronization commands finished.");
            }

            if (synchronizationManager.isReady()) {
                logger.debug("Main datastore is in sync with domain model.");
                state = ConnectionBusState.DB_HAS_SYNCED;
            } else {
                state = ConnectionBusState.STARTED;
            }

            // Clearing the result makes repeated calls hit the warning branch instead of
            // re-executing the same commands.
            this.dbSynchronizationInformation = null;
        } else {
            logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
        }

    }

    /**
     * Executes the commands of the given synchronization information.
     */
    public void executeDDLCommands(ICore core, DatabaseSynchronizationInformation information) {
        // Runs the given commands directly, without locking, changing the state or touching the
        // stored synchronization result.
        synchronizationManager.execute(information);
    }

    /**
     * Reports the command the synchronization manager is currently running, which callers can poll
     * while `executeDDLCommands` is in progress.
     */
    public CurrentSQLCommand getCurrentDDLCommand() {
        return synchronizationManager.currentCommand();
    }

    /**
     * Stops the data store before the connection manager, then releases the minibus. The pools are
     * shut down without waiting for running tasks. For the scheduled pool, both policies are
     * turned off first so pending delayed and periodic tasks are dropped rather than run. Nulling
     * the parser and state makes the next `initialize` rebuild everything.
     */
    public void shutdown() {
        if (dataStore != null) {
            dataStore.shutdown();
        }

        if (connectionManager != null) {
            connectionManager.shutdown();
            connectionManager = null;
        }

        connectionMinibus = null;

        if (pool != null) {
            pool.shutdown();
        }

        if (scheduledPool != null) {
            scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            scheduledPool.shutdown();
        }

        queryParser = null;
        state = null;
    }

    @Override
    public scala.Option<DataTable> doRequest(InternalGetRequest inputRequest) {
        try {
            return doRequest(inputRequest.getExecutionContext().underlyingContext(), inputRequest);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public scala.Option<DataTable> doRequest(IContext context, GetRequest inputRequest) throws ConnectionBusException {
        // Every get request passes the license check before the cast and before any context is
        // created.
        licenseCheck.apply();
        // The cast assumes the request came from one of this class's factory methods. Any other
        // `GetRequest` implementation fails here with a `ClassCastException`.
        InternalGetRequest request = (InternalGetRequest) inputRequest;
        // Keeps an execution context the caller already attached. Only when none is present is one
        // built from the request's lock type.
        if(request.getExecutionContext() == null) {
            request.setExecutionContext(createExecutionContext(context, request.getLockType()));
        }
        return requestAnalyzer.doRequest(context, request);
    }

    public void doRequest(IContext context, StoreRequest storeRequest) throws ConnectionBusException {
        licenseCheck.apply();
        // Store requests get a context without a lock type, which falls back to NoLocking through
        // the one-argument overload.
        InternalStoreRequest request = (InternalStoreRequest) storeRequest;
        if(request.getExecutionContext() == null) {
            request.setExecutionContext(createExecutionContext(context));
        }
        requestAnalyzer.doRequest(context, request);
    }

    @Override
    public ExecutionContext createExecutionContext(IContext context) {
        return this.createExecutionContext(context, GetRequest.NoLocking$.MODULE$);
    }

    /**
     * A transaction context is attached only when the context is inside a transaction. Its
     * isolation level is LockForUpdate when the lock type can skip locks, and Default otherwise.
     * The final option passed to `ExecutionContext` is always empty.
     */
    ExecutionContext createExecutionContext(IContext context, GetRequest.LockType lockType) {
        String userName = context.getSession().getUserName();

        Optional<TransactionContext> transactionContext;
        if (context.isInTransaction()) {
            transactionContext = Optional.of(new TransactionContext(context.getTransactionId(), lockType.skipsLocksIfPossible() ? TransactionIsolationLevel.LockForUpdate() : TransactionIsolationLevel.Default()));
        } else {
            transactionContext = Optional.empty();
        }
        return new ExecutionContext(
                context,
                new SessionContext(userName),
                OptionConverters.toScala(transactionContext),
                OptionConverters.toScala(Optional.empty())
        );
    }

    @Override
    public InternalIdentifierGetRequest createIdentifierGetRequest() {
        // Dereferences the identifier pool, so this throws a `NullPointerException` until
        // `postInitialize` has run.
        return new InternalIdentifierGetRequest(this.queryParser, this.identifierPool.entityNamesById());
    }

    @Override
    public InternalOqlTextGetRequest createOQLTextGetRequest() {
        return new InternalOqlTextGetRequest(this.queryParser);
    }

    @Override
    public InternalLimitedXPathTextGetRequest createLimitedXPathTextGetRequest() {
        return new InternalLimitedXPathTextGetRequest(this.queryParser);
    }

    @Override
    public InternalXPathTextGetRequest createXPathTextGetRequest() {
        return new InternalXPathTextGetRequest(this.queryParser);
    }

    @Override
    public InternalGetRequest createAutoNumberNextValueGetRequest(String entityName, String attributeName) {
        return new InternalAutoNumberNextValueGetRequest(this.queryParser, entityName, attributeName);
    }

    @Override
    public InternalStoreRequest createStoreRequest(StoreType type) {
        return new ObjectStoreRequest(type);
    }

    @Override
    public InternalRetrievalSchema createRetrievalSchema() {
        return new InternalRetrievalSchema();
    }

    @Override
    public InternalMetaAssociationSchema createMetaAssociationSchema(String assocMetaEntityName, RetrievalSchema schema) {
        return new InternalMetaAssociationSchema(assocMetaEntityName, (InternalRetrievalSchema) schema);
    }

    @Override
    public Select convertToSelect(SelectQuery query, TimeZone timeZone) {
        // `Option.apply` turns a null DBMS type into None instead of Some(null), so the converter
        // can tell a missing type apart.
        return new FromLegacyOqlConverter(timeZone, scala.Option.apply(dataStore.getDbmsType()))
                .convert(query);
    }

    @Override
    public SelectQuery convertToSelectQuery(Select select) {
        // Converts in the opposite direction, from a plan back to a legacy query, using the domain
        // model util plus the data store's mapper and DBMS type, each wrapped the same way.
        return new ToLegacyOqlConverter(domainModelUtil, scala.Option.apply(dataStore.getMapper()), scala.Option.apply(dataStore.getDbmsType()), false)
                .convert(select);
    }

    @Override
    public void commit(TransactionContext transactionContext) {
        // Commits by the transaction's id alone, via the same path as `commitTransaction`.
        commitTransaction(transactionContext.id());
    }

    public void commitTransaction(java.util.UUID transactionId) {
        dataStore.commitTransaction(transactionId);
    }

    /**
     * Hands the task to the cached pool and returns that same task, since a `RunnableFuture` is
     * already its own Future.
     */
    public <V> Future<V> execute(RunnableFuture<V> ftask) {
        this.pool.execute(ftask);
        return ftask;
    }

    @Override
    public scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder) {
        // Query builder execution is delegated to `QueryBuilderHandler`, which receives this bus
        // to run the query through.
        return QueryBuilderHandler.executeQuery(queryBuilder, this);
    }

    public java.util.UUID startTransaction() {
        return dataStore.startTransaction();
    }

    public java.util.UUID addSavepoint(java.util.UUID transactionId) {
        return dataStore.addSavepoint(transactionId);
    }

    public void removeSavepoint(java.util.UUID transactionId, java.util.UUID savepointId) {
        dataStore.removeSavepoint(transactionId, savepointId);
    }

    public void rollbackTransaction(java.util.UUID transactionId) {
        dataStore.rollbackTransaction(transactionId);
    }

    public void rollbackSavepoint(java.util.UUID transactionId, java.util.UUID savepointId) {
        dataStore.rollbackSavepoint(transactionId, savepointId);
    }

    public boolean isTransactionAlive(java.util.UUID transactionId) {
        return dataStore.isTransactionAlive(transactionId);
    }

    /**
     * Builds an OQL text query for one member of one object and runs it through the normal get
     * path with RAW results. For example, member `Contents` on an object of type `Doc` with id 42
     * gives `SELECT Contents FROM Doc WHERE ID = 42`.
     */
    public InputStream retrieveBinaryField(IContext context, IDravivoObject owner, String memberName) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(memberName);
        sb.append(" FROM ");
        IDravivoIdentifier id = owner.getId();
        sb.append(id.getObjectType());
        sb.append(" WHERE ID = ");
        sb.append(id.toLong());

        InternalOqlTextGetRequest internalGetRequest = createOQLTextGetRequest();
        internalGetRequest.setQuery(sb.toString());
        internalGetRequest.setResultType(ResultType.RAW);

        try {
            Option<DataTable> result = doRequest(context, internalGetRequest);
            // An empty result, a missing column and zero rows each throw. Only the first row is
            // read; any further rows are ignored.
            if (result.nonEmpty()) {
                IDataTable resultTable = (IDataTable) result.get();
                if (!resultTable.getSchema().hasColumn(memberName)) {
                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + memberName + "'.");
                } else if (resultTable.getRowCount() > 0) {
                    IDataRow row = (IDataRow) resultTable.getRows().get(0);
                    return (InputStream) row.getValue(context, memberName);
                } else {
                    throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
                }
            } else {
                throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
            }
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public void commitBinaryField(IContext context, IDravivoObject owner, String memberName, InputStream inputStream, Option<Object> hash) {
        // The write goes through the store `doRequest`, so it gets the license check and an
        // execution context like any other store request.
        BinaryStoreRequest request = new BinaryStoreRequest(owner, memberName, inputStream, hash);
        try {
            doRequest(context, request);
        } catch (ConnectionBusException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    public ConnectionBusCache getConnectionBusCache() {
        return connectionBusCache;
    }

    public long newIdentifier(short entityId) {
        // Delegates to the identifier pool created in `postInitialize`.
        return identifierPool.newIdentifier(entityId);
    }

    public Map<UUID, Short> getEntityIdsByUUID() {
        // `asJava` gives a Java view that wraps the Scala map. The raw cast adapts its key and
        // value types to the declared return type.
        return (Map)(JavaConverters.mapAsJavaMapConverter(identifierPool.entityIdsByUUID()).asJava());
    }

    private void initializeIdentifierPool() {
        this.identifierPool = new IdentifierPoolImpl(
                pool,
                dataStore,
                model,
                dataStorageConfiguration.newIdentifierMaxWaitTime(),
                dataStorageConfiguration.useNetworkTimeout()
        );
    }

    public String getDatabaseTableName(IMetaObject metaObject) {
        // These name lookups all go through the data store's mapper, so they need `initialize` to
        // have created the data store.
        return getDataStore().getMapper().getTableName(metaObject);
    }

    public String getDatabaseTableName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getTableName(metaAssociation);
    }

    public String getDatabaseColumnName(IMetaPrimitive metaPrimitive) {
        return getDataStore().getMapper().getColumnName(metaPrimitive);
    }

    public String getDatabaseChildColumnName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getChildColumnName(metaAssociation);
    }

    public String getDatabaseParentColumnName(IMetaAssociation metaAssociation) {
        return getDataStore().getMapper().getParentColumnName(metaAssociation);
    }

    @Override
    public InternalConnectionBusStatistics getStatistics() {
        return statistics;
    }

    public DecimalRounder getDecimalRounder() {
        return decimalRounder;
    }

    @Override
    public <R> R executeWithConnection(Option<ExecutionContext> executionContext, Function<Connection, R> query) {
        // With a context, the query gets that context's connection, and this method does not close
        // it. Without one, a fresh connection is opened and then closed once the query returns. In
        // that case the result must not hold on to the connection, for example as an open
        // ResultSet.
        if (executionContext.isDefined()) {
            return executeWithContext(query).apply(executionContext.get());
        } else {
            return execute(query).get();
        }
    }

    private <R> Function<ExecutionContext, R> executeWithContext(Function<Connection, R> query) {
        return context -> {
            try {
                return query.apply(getDataStore().getConnection(context));
            } catch (SQLException e) {
                // Wraps `SQLException` in an unchecked exception, because `Function` cannot throw
                // checked exceptions.
                throw new RuntimeException("Error occurred with database connection", e);
            }
        };
    }

    private <R> Supplier<R> execute(Function<Connection, R> query) {
        return () -> {
            // Try-with-resources also closes the connection when the query throws. A
            // `SQLException` from closing is wrapped the same way.
            try (Connection connection = getDataStore().getConnection()) {
                return query.apply(connection);
            } catch (SQLException e) {
                throw new RuntimeException("Error occurred with database connection", e);
            }
        };
    }

    public ICore getCore() {
        return core;
    }
}
