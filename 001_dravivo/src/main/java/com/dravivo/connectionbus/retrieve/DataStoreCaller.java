/*
 * Answers OQL get requests, producing one result table per request in request order. Each
 * request's query is mapped into a QueryInstance, and its main, count and aggregate-row queries
 * are then submitted together to a LimitedExecutor that carries the request's timeout as a
 * deadline. Once the main table has arrived, subtype and association queries run through an
 * AssociationDataRetriever on the same executor, and their results are merged in as extra columns.
 * After that, per-cell access rights are set, the total count is filled in and aggregate rows are
 * appended last. A null mapping result yields an empty table.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.dependentexecutions.AssociationDataRetriever;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.QueryInstanceQueryRequest;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import scala.Option;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;

/**
 * Runs get requests against the data store: maps each request's query with the QueryMapper, runs
 * the main, count and aggregate-row queries, the subtype and association queries, merges their
 * results into the main table and applies the rows' access rights. One table per request.
 */
public class DataStoreCaller {

	private final ConnectionBusImpl connectionBus;
	private final Model model;
	private final ILogNode logger;

	public DataStoreCaller(ConnectionBusImpl connectionBus, Model model) {
		this.connectionBus = connectionBus;
		this.model = model;
		// All retrieve logging of this caller goes to this one named log node.
		this.logger = connectionBus.getCore().getLogger("ConnectionBus_Retrieve");
	}

	/**
	 * Requests are handled one after another, and the first failure propagates, so no partial list
	 * is returned.
	 */
	public List<DataTable> getResult(IContext context, InternalOqlGetRequest... requests) throws ConnectionBusException {
		List<DataTable> result = new ArrayList<>(requests.length);
		for (InternalOqlGetRequest request : requests) {
			result.add(getResult(context, request));
		}
		return result;
	}

	private InternalDataTable getResult(IContext context, InternalOqlGetRequest request) throws ConnectionBusException {
		// The supplier runs only when the request carries no select query, and it turns that case
		// into a runtime exception.
		SelectQuery query = request.getQuery().getSelectQuery(() -> {
			throw new ConnectionBusRuntimeException("The request holds no query.");
		});
		// One token resolver per request, used by the mapping and passed on to the dependent
		// queries through QueryInstanceQueryRequest.
		TokenResolver tokenResolver = connectionBus.getTokenResolverCreator().create(context);
		QueryMapperRequest mapperRequest = new QueryMapperRequest(context, connectionBus.getCore(),
				connectionBus.getDomainModelUtil(), connectionBus.getDataStore().getMapper(),
				connectionBus.getQueryParser(), request, query, tokenResolver);
		mapperRequest.setRetrievalSchema(request.getRetrievalSchema());
		mapperRequest.setResultType(request.getResultType());
		mapperRequest.setShouldRetrieveCount(request.shouldRetrieveCount());
		mapperRequest.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
		QueryInstance queryInstance = QueryMapper.getQueryInstances(mapperRequest);
		if (queryInstance == null) {
			// Security denies every row.
			InternalDataTable empty = new InternalDataTable(new InternalDataTableSchema(query.getName()), null);
			// The empty table still reports a total of 0 when a count was requested, so the caller
			// gets a count just as it would from a real result.
			if (request.shouldRetrieveCount()) {
				empty.setTotalRowCount(0);
			}
			return empty;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Mapped query: " + queryInstance);
		}

		ExecutionContext executionContext = request.getExecutionContext();
		// The timeout is in seconds. A value of 30, for example, sets a deadline 30 seconds from
		// now that all queries of this request share, while 0 or less means no deadline.
		Option<Deadline> deadline = request.getQueryTimeout() > 0
				? Option.apply(Deadline.now().$plus(new FiniteDuration(request.getQueryTimeout(), TimeUnit.SECONDS)))
				: Option.empty();
		LimitedExecutor executor = new LimitedExecutor(connectionBus, executionContext, deadline);

		// The count and aggregate queries are submitted before anything is awaited, so they can
		// run alongside the main query.
		Future<InternalDataTable> main = executor.addTask(queryInstance.getQuery());
		Future<InternalDataTable> count = queryInstance.getCountQuery() == null ? null : executor.addTask(queryInstance.getCountQuery());
		List<Future<InternalDataTable>> aggregates = new ArrayList<>();
		for (SelectQuery aggregateQuery : queryInstance.getAggregateRowQueries()) {
			aggregates.add(executor.addTask(aggregateQuery));
		}

		// Blocks until the main table is ready, because the subtype and association queries need
		// the ids of its rows.
		InternalDataTable table = await(main);
		QueryInstanceQueryRequest queryRequest = new QueryInstanceQueryRequest(queryInstance, deadline, tokenResolver);
		AssociationDataRetriever dependents = new AssociationDataRetriever(executionContext, connectionBus, logger, executor, request, queryRequest, table);
		// Each subtype table first gets its own association columns and is then copied into the
		// main rows, so those association columns are carried over with it.
		for (SubtypeQueryResult subtype : dependents.executeSubtypeQueries()) {
			mergeAssociations(subtype.dataTable(), subtype.associationResults());
			mergeSubtype(table, subtype.dataTable());
		}
		mergeAssociations(table, dependents.executeDependentQueries());

		// Access rights are set only after all merges, so the subtype and association columns
		// added above get rights too.
		if (!request.isSecurityDisabled()) {
			applyAccessRights(table);
		}
		if (count != null) {
			InternalDataTable countTable = await(count);
			// The total is the first cell of the first row. An empty count table or a non-numeric
			// cell gives 0, while a Long 42 gives 42.
			Object total = countTable.getRowCount() > 0 ? countTable.getRows().get(0).getColumnsRaw()[0] : null;
			table.setTotalRowCount(total instanceof Number ? ((Number) total).longValue() : 0L);
		}
		// The i-th aggregate query belongs to the i-th row definition. The definition's keys, in
		// their iteration order, name the main-table columns that the query's columns are written
		// to.
		List<Map<String, AggregateFunction>> definitions = request.getRetrievalSchema() == null ? null
				: ((InternalRetrievalSchema) request.getRetrievalSchema()).getAggregateRowDefinitions();
		for (int i = 0; i < aggregates.size(); i++) {
			appendAggregateRows(table, await(aggregates.get(i)), new ArrayList<>(definitions.get(i).keySet()));
		}
		return table;
	}

	/**
	 * Unwraps a task failure: RuntimeException and ConnectionBusException causes are rethrown
	 * unchanged, while any other cause, and an interruption, are wrapped in a
	 * ConnectionBusException.
	 */
	private static InternalDataTable await(Future<InternalDataTable> future) throws ConnectionBusException {
		try {
			return future.get();
		} catch (InterruptedException e) {
			throw new ConnectionBusException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof ConnectionBusException) {
				throw (ConnectionBusException) cause;
			}
			throw new ConnectionBusException(cause);
		}
	}

	/**
	 * The columns of a subtype table are added to the main table and filled in the rows with the
	 * same id.
	 */
	private static void mergeSubtype(InternalDataTable table, InternalDataTable subtypeTable) throws ConnectionBusException {
		InternalDataTableSchema subtypeSchema = subtypeTable.getSchema();
		for (InternalDataRow subtypeRow : subtypeTable.getRows()) {
			// Subtype rows are matched to main rows by primary key; a subtype row with no match in
			// the main table is dropped.
			InternalDataRow row = table.getRowOnPrimaryKey(subtypeRow.getPrimaryKeyValue());
			if (row == null) {
				continue;
			}
			for (InternalDataColumnSchema column : subtypeSchema.getColumnSchemas()) {
				// Any column missing from the main schema is added as a clone, so the main table's
				// schema grows with each subtype.
				InternalDataColumnSchema target = column(table, column);
				// A subtype row whose value array is shorter than the column index yields null for
				// that column.
				row.setValue(target.getIndex(), subtypeRow.getColumnsRaw().length > column.getIndex() ? subtypeRow.getColumnsRaw()[column.getIndex()] : null);
			}
			// The subtype row's access list replaces the main row's list, so the rights applied
			// later come from the subtype's rules.
			if (subtypeRow.getNewMetaObjectAccessList() != null) {
				row.setMetaObjectAccessList(subtypeRow.getNewMetaObjectAccessList());
			}
		}
	}

	/**
	 * Finds the column by name in the table, or appends a clone of the given column and returns
	 * the clone.
	 */
	private static InternalDataColumnSchema column(InternalDataTable table, InternalDataColumnSchema column) throws ConnectionBusException {
		InternalDataColumnSchema target = table.getSchema().getColumnSchema(column.getName());
		return target != null ? target : table.getSchema().addColumn(column.clone());
	}

	/**
	 * Each association becomes a column of the owning table holding the ids of the associated
	 * objects of each row.
	 */
	private static void mergeAssociations(InternalDataTable table, List<AssociationQueryResult> results) throws ConnectionBusException {
		for (AssociationQueryResult result : results) {
			// An association without an association table adds no column at all.
			if (result.associationTable().isEmpty()) {
				continue;
			}
			InternalDataTable associationTable = result.associationTable().get();
			InternalDataColumnSchema column = table.getSchema().getColumnSchema(result.associationName());
			if (column == null) {
				column = table.getSchema().addColumn(result.associationName());
			}
			// Pairs are read from the association table's "parent" and "child" columns.
			int parentIndex = associationTable.getSchema().getColumnIndex("parent");
			int childIndex = associationTable.getSchema().getColumnIndex("child");
			// Every main row scans all association pairs, and every row gets a list, possibly an
			// empty one. For example, row id 5 with pairs (5,8), (5,9) and (6,8) gets [8, 9].
			for (InternalDataRow row : table.getRows()) {
				List<Long> children = new ArrayList<>();
				Object id = row.getPrimaryKeyValue();
				for (InternalDataRow associationRow : associationTable.getRows()) {
					Object[] values = associationRow.getColumnsRaw();
					if (id != null && id.equals(values[parentIndex])) {
						children.add((Long) values[childIndex]);
					}
				}
				// Wrapped as unmodifiable, so readers of the cell cannot change the list.
				row.setValue(column.getIndex(), Collections.unmodifiableList(children));
			}
		}
	}

	/**
	 * A row read under access rules gets per column the rights its rules give; the id and the
	 * columns no member stands behind stay readable.
	 */
	private static void applyAccessRights(InternalDataTable table) {
		List<InternalDataColumnSchema> columns = table.getSchema().getColumnSchemas();
		for (InternalDataRow row : table.getRows()) {
			// Rows without an access list are skipped; they keep their existing access and are not
			// marked as secured.
			List<IMetaObjectAccess> accesses = row.getNewMetaObjectAccessList();
			if (accesses == null) {
				continue;
			}
			for (InternalDataColumnSchema column : columns) {
				Set<String> members = column.getSecurityColumnNames();
				// The primary key, and any column with neither security member names nor a meta
				// primitive, becomes read-only: read true, write false.
				if (column.isPrimaryKey() || (members == null && column.getNewMetaPrimitive() == null)) {
					row.setAccess(column.getIndex(), true, false);
					continue;
				}
				String member = column.getNewMetaPrimitive() != null ? column.getNewMetaPrimitive().getName() : column.getName();
				boolean read = false;
				boolean write = false;
				// Rights are ORed over the rules, so one granting rule is enough. When a column
				// stands for several members, a rule counts only if it grants all of them. For
				// example, with members {a, b}, a rule reading only a adds nothing, but a rule
				// reading both a and b grants read.
				for (IMetaObjectAccess access : accesses) {
					if (members != null) {
						read |= members.stream().allMatch(access::providesReadAccess);
						write |= members.stream().allMatch(access::providesWriteAccess);
					} else {
						read |= access.providesReadAccess(member);
						write |= access.providesWriteAccess(member);
					}
				}
				row.setAccess(column.getIndex(), read, write);
			}
			row.setSecuritySet(true);
		}
	}

	/**
	 * Aggregate rows come after the data rows, with their values under the main table's columns: the
	 * aggregate query's columns are in the order of its row definition's members.
	 */
	private static void appendAggregateRows(InternalDataTable table, InternalDataTable aggregateTable, List<String> members) throws ConnectionBusException {
		for (InternalDataRow aggregateRow : aggregateTable.getRows()) {
			InternalDataRow row = table.createRow();
			for (InternalDataColumnSchema column : aggregateTable.getSchema().getColumnSchemas()) {
				// The aggregate column at position i goes to the main column named members[i]; for
				// a position past the list, or a name the main schema lacks, the column is looked
				// up by its own name or added as a clone. For example, with members [Total,
				// Count], column 1 goes to "Count".
				InternalDataColumnSchema target = column.getIndex() < members.size() ? table.getSchema().getColumnSchema(members.get(column.getIndex())) : null;
				if (target == null) {
					target = column(table, column);
				}
				// A short aggregate row yields null for the columns it lacks.
				row.setValue(target.getIndex(), aggregateRow.getColumnsRaw().length > column.getIndex() ? aggregateRow.getColumnsRaw()[column.getIndex()] : null);
			}
			// Each appended row is flagged as an aggregate row and is added after every data row.
			row.setAggregateRow(true);
			table.addRow(row);
		}
	}
}
