/*
 * Declares the connection bus operations that internal data code calls: running a get request, and
 * creating get requests, store requests and schemas to be filled in. It also converts between the
 * OQL select query and the datastorage select plan, commits a transaction, runs a query builder,
 * reads statistics and runs a function on a JDBC connection. Several signatures use Scala types
 * (Option, immutable List), so Java callers have to unwrap them.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalLimitedXPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlTextGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalXPathTextGetRequest;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryBuilder;
import com.dravivo.datastorage.Row;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.datastorage.query.plans.Select;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.util.TimeZone;
import java.util.function.Function;

import scala.Option;

/**
 * The connection bus as the runtime's own data code uses it, beyond ConnectionBus.
 */
public interface ConnectionBusExt {
    /**
     * The result is a Scala Option, so callers test isDefined before calling get; an empty result
     * carries no table.
     */
    Option<DataTable> doRequest(InternalGetRequest request);

    ExecutionContext createExecutionContext(IContext context);

    InternalIdentifierGetRequest createIdentifierGetRequest();

    InternalOqlTextGetRequest createOQLTextGetRequest();

    InternalLimitedXPathTextGetRequest createLimitedXPathTextGetRequest();

    InternalXPathTextGetRequest createXPathTextGetRequest();

    /**
     * Takes the entity and attribute names as plain strings and returns a request of the type that
     * doRequest accepts.
     */
    InternalGetRequest createAutoNumberNextValueGetRequest(String entityName, String attributeName);

    InternalStoreRequest createStoreRequest(StoreType type);

    InternalRetrievalSchema createRetrievalSchema();

    InternalMetaAssociationSchema createMetaAssociationSchema(String assocMetaEntityName, RetrievalSchema schema);

    /**
     * Needs a time zone to build the plan, while the reverse conversion below takes none.
     */
    Select convertToSelect(SelectQuery query, TimeZone timeZone);

    SelectQuery convertToSelectQuery(Select select);

    void commit(TransactionContext transactionContext);

    /**
     * Returns the rows as an immutable Scala list.
     */
    scala.collection.immutable.List<Row> execute(QueryBuilder queryBuilder);

    InternalConnectionBusStatistics getStatistics();

    <R> R executeWithConnection(Option<ExecutionContext> executionContext, Function<Connection, R> query);
}
