package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.retrieve.GetRequestHandler;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.QueryBuilderHandler;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter;
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalXPathTextGetRequest;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.SessionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.TransactionIsolationLevel;
import com.dravivo.datastorage.model.Model;
import com.dravivo.datastorage.query.plans.Select;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;

import scala.Function0;
import scala.Option;
import scala.runtime.BoxedUnit;

/**
 * Provisional (retrieve, for the bus's owner to replace): the members the retrieve classes use, with
 * the first-commit bodies; initializeRetrieval stands in for initialize until the real class is in.
 */
public class ConnectionBusImpl {
    public static final Version VERSION = Version.parse("4.2");

    private ICore core;
    private Model model;
    private JdbcDataStore dataStore;
    private DataStorageConfiguration dataStorageConfiguration;
    private IDomainModelUtil domainModelUtil;
    private QueryParser queryParser;
    private Function0<BoxedUnit> licenseCheck;
    private TokenResolverCreator tokenResolverCreator;
    private scala.collection.immutable.Map<Object, String> entityNamesById;
    private ExecutorService pool;
    private GetRequestHandler getRequestHandler;

    public void setDataStorageConfiguration(DataStorageConfiguration dataStorageConfiguration) {
        this.dataStorageConfiguration = dataStorageConfiguration;
    }

    public void initializeRetrieval(ICore core, Model model, JdbcDataStore dataStore, IDomainModelUtil domainModelUtil,
                                    QueryParser queryParser, Function0<BoxedUnit> licenseCheck,
                                    TokenResolverCreator tokenResolverCreator,
                                    scala.collection.immutable.Map<Object, String> entityNamesById) {
        this.core = core;
        this.model = model;
        this.dataStore = dataStore;
        this.domainModelUtil = domainModelUtil;
        this.queryParser = queryParser;
        this.licenseCheck = licenseCheck;
        this.tokenResolverCreator = tokenResolverCreator;
        this.entityNamesById = entityNamesById;
        this.pool = Executors.newCachedThreadPool();
        this.getRequestHandler = new GetRequestHandler(this, model);
    }

    public ICore getCore() { return core; }
    public JdbcDataStore getDataStore() { return dataStore; }
    public DataStorageConfiguration getDataStorageConfiguration() { return dataStorageConfiguration; }
    public IDomainModelUtil getDomainModelUtil() { return domainModelUtil; }
    public QueryParser getQueryParser() { return queryParser; }
    public TokenResolverCreator getTokenResolverCreator() { return tokenResolverCreator; }

    public scala.Option<DataTable> doRequest(IContext context, GetRequest inputRequest) throws ConnectionBusException {
        licenseCheck.apply();
        InternalGetRequest request = (InternalGetRequest) inputRequest;
        if (request.getExecutionContext() == null) {
            request.setExecutionContext(createExecutionContext(context, request.getLockType()));
        }
        return getRequestHandler.doRequest(context, request);
    }

    ExecutionContext createExecutionContext(IContext context, GetRequest.LockType lockType) {
        Option<TransactionContext> transactionContext = context.isInTransaction()
                ? Option.apply(new TransactionContext(context.getTransactionId(), lockType.skipsLocksIfPossible() ? TransactionIsolationLevel.LockForUpdate() : TransactionIsolationLevel.Default()))
                : Option.empty();
        return new ExecutionContext(context, new SessionContext(context.getSession().getUserName()), transactionContext, Option.empty());
    }

    public InternalIdentifierGetRequest createIdentifierGetRequest() {
        return new InternalIdentifierGetRequest(this.queryParser, this.entityNamesById);
    }

    public InternalOqlTextGetRequest createOQLTextGetRequest() {
        return new InternalOqlTextGetRequest(this.queryParser);
    }

    public InternalXPathTextGetRequest createXPathTextGetRequest() {
        return new InternalXPathTextGetRequest(this.queryParser);
    }

    public InternalRetrievalSchema createRetrievalSchema() {
        return new InternalRetrievalSchema();
    }

    public Select convertToSelect(SelectQuery query, TimeZone timeZone) {
        return new FromLegacyOqlConverter(timeZone, scala.Option.apply(dataStore.getDbmsType())).convert(query);
    }

    public SelectQuery convertToSelectQuery(Select select) {
        return new ToLegacyOqlConverter(domainModelUtil, scala.Option.apply(dataStore.getMapper()), scala.Option.apply(dataStore.getDbmsType()), false)
                .convert(select);
    }

    public <V> Future<V> execute(RunnableFuture<V> ftask) {
        this.pool.execute(ftask);
        return ftask;
    }

    public scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder) {
        return QueryBuilderHandler.executeQuery(queryBuilder, this);
    }
}
