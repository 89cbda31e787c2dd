/*
 * Fetches the associated data for the rows of one table. For each association pair of the query
 * instance, it runs the association query for the parent ids and then the query of the associated
 * objects, and it recurses on the objects found so that their own associations are fetched too.
 * All association queries of a pass are scheduled on the shared LimitedExecutor before any of
 * their results is read. Subtype queries are handed to HorizontalDataRetriever with the same
 * state. Results follow the order of the instance's association queries.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.retrieve.AssociationQueryResult;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.SubtypeQueryResult;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.QueryInstanceQueryRequest;
import com.dravivo.connectionbus.retrieve.query.QueryRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.logging.ILogNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import scala.Option;
import scala.Tuple2;

/**
 * Runs the association queries of a query instance for the given parent ids: the association
 * query (parent and child ids) and the query of the associated objects, which in turn run their
 * own association queries for the objects found.
 */
public class AssociationDataRetriever {

	private final ExecutionContext context;
	private final ConnectionBusImpl connectionBus;
	private final ILogNode logger;
	private final LimitedExecutor executor;
	private final InternalGetRequest request;
	/**
	 * Only a QueryInstanceQueryRequest carries association queries; any other kind yields no
	 * results.
	 */
	private final QueryRequest queryRequest;
	/**
	 * The table whose row ids drive the association queries; its columns are also read for system
	 * associations.
	 */
	private final InternalDataTable mainDataTable;

	public AssociationDataRetriever(final ExecutionContext context,
			final ConnectionBusImpl connectionBus,
			final ILogNode logger,
			final LimitedExecutor executor,
			final InternalGetRequest request,
			final QueryRequest queryRequest,
			final InternalDataTable mainDataTable) {
		this.context = context;
		this.connectionBus = connectionBus;
		this.logger = logger;
		this.executor = executor;
		this.request = request;
		this.queryRequest = queryRequest;
		this.mainDataTable = mainDataTable;
	}

	/**
	 * The association queries of the main table, for the ids of its rows.
	 */
	public List<AssociationQueryResult> executeDependentQueries() {
		// The ids are the distinct Long primary keys of the rows, in first-seen order. A table
		// without a primary key gives no ids and therefore no results.
		return executeDependentQueriesWithIds(primaryKeys(mainDataTable));
	}

	/**
	 * The subtype queries of the main table, with their association queries.
	 */
	public List<SubtypeQueryResult> executeSubtypeQueries() {
		return HorizontalDataRetriever.executeHorizontalQueries(context, connectionBus, logger, executor, request, queryRequest, mainDataTable);
	}

	public List<AssociationQueryResult> executeDependentQueriesWithIds(final List<Long> ids) {
		// With no ids, or with no query instance, nothing is scheduled and an empty list is
		// returned.
		if (ids.isEmpty() || !(queryRequest instanceof QueryInstanceQueryRequest)) {
			return Collections.emptyList();
		}
		QueryInstance queryInstance = ((QueryInstanceQueryRequest) queryRequest).queryInstance();
		List<Tuple2<QueryInstance, QueryExecution>> scheduled = new ArrayList<>();
		// The first loop schedules every association query so they can run together. The second
		// loop reads them back in the same order, and the shared index links each result to its
		// pair.
		for (Tuple2<QueryInstance, QueryInstance> pair : queryInstance.getAssociationQueries()) {
			QueryInstance associationQuery = pair._1();
			QueryInstance objectQuery = pair._2();
			// Pairs without an association query schedule nothing; their name comes from the
			// object query's simple association name.
			QueryExecution associationExecution = associationQuery == null ? null
					: QueryExecution.scheduleJava(executor, associationQuery, associationQuery.getQuery(), ids);
			scheduled.add(Tuple2.apply(objectQuery, associationExecution));
		}
		List<AssociationQueryResult> results = new ArrayList<>();
		int index = 0;
		for (Tuple2<QueryInstance, QueryInstance> pair : queryInstance.getAssociationQueries()) {
			QueryInstance objectQuery = pair._2();
			QueryExecution associationExecution = scheduled.get(index++)._2();
			Option<InternalDataTable> associationTable = associationExecution == null ? Option.empty() : associationExecution.getDataTable();
			String associationName = associationExecution != null ? associationExecution.queryInstance().getQuery().getName()
					: objectQuery.getSimpleAssociationName();
			Option<SubtypeQueryResult> objectResult = Option.empty();
			if (objectQuery != null) {
				// By default, the object query is filtered by the same parent ids.
				List<Long> objectIds = ids;
				if (objectQuery.getSimpleAssociationName() != null) {
					// System associations are read from the owning rows' own column.
					objectIds = columnValues(mainDataTable, objectQuery.getSimpleAssociationName());
				}
				// When there are no ids, the object query is not run and the result carries no
				// object table.
				if (!objectIds.isEmpty()) {
					// The object query's table is read right after scheduling, so the object
					// queries of successive pairs run one after another rather than together.
					InternalDataTable objects = QueryExecution.scheduleJava(executor, objectQuery, objectQuery.getQuery(), objectIds)
							.getDataTable().get();
					QueryInstanceQueryRequest objectRequest = new QueryInstanceQueryRequest(objectQuery, queryRequest.deadline(), queryRequest.tokenResolver());
					// Recursion: a new retriever runs over the found objects with the object query
					// instance, and it stops where an instance has no association queries or no
					// ids.
					List<AssociationQueryResult> nested = new AssociationDataRetriever(context, connectionBus, logger, executor, request, objectRequest, objects)
							.executeDependentQueries();
					objectResult = Option.apply(new SubtypeQueryResult(objects, nested));
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Association " + associationName + " retrieved for " + ids.size() + " object(s).");
			}
			results.add(new AssociationQueryResult(associationName, associationTable, objectResult));
		}
		return results;
	}

	/**
	 * Reads the ids from the column that the schema marks as the primary key.
	 */
	static List<Long> primaryKeys(InternalDataTable table) {
		InternalDataColumnSchema idColumn = table.getSchema().getPrimaryKey();
		if (idColumn == null) {
			return Collections.emptyList();
		}
		return columnValues(table, idColumn.getName());
	}

	/**
	 * Collects only Long values, deduplicated in first-seen order; nulls and other types are
	 * skipped, and a missing column gives an empty list. For example, values 3, null, 3 and 7 give
	 * [3, 7].
	 */
	private static List<Long> columnValues(InternalDataTable table, String columnName) {
		if (!table.getSchema().hasColumn(columnName)) {
			return Collections.emptyList();
		}
		int index = table.getSchema().getColumnIndex(columnName);
		Set<Long> values = new LinkedHashSet<>();
		for (InternalDataRow row : table.getRows()) {
			Object value = row.getColumnsRaw().length > index ? row.getColumnsRaw()[index] : null;
			if (value instanceof Long) {
				values.add((Long) value);
			}
		}
		return new ArrayList<>(values);
	}
}
