package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.AssociationQueryResult;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.SubtypeQueryResult;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.QueryInstanceQueryRequest;
import com.dravivo.connectionbus.retrieve.query.QueryRequest;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.util.MultiValueMap;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Retrieves the data of sub object types of the rows in the main data table.
 * <p>
 * The rows of the main data table are grouped per sub meta object name, and for each group a
 * separate query is executed on the table of that object type, restricted to the ids of the rows
 * in that group. Association queries of these dependent queries are executed as well.
 */
class HorizontalDataRetriever {

	private final ExecutionContext context;
	private final ConnectionBusImpl connectionBus;
	private final ILogNode logger;
	private final ICore core;
	private final LimitedExecutor executor;
	private final InternalGetRequest request;
	private final QueryRequest queryRequest;
	private final InternalDataTable mainDataTable;

	private HorizontalDataRetriever(final ExecutionContext context,
			final ConnectionBusImpl connectionBus,
			final ILogNode logger,
			final LimitedExecutor executor,
			final InternalGetRequest request,
			final QueryRequest queryRequest,
			final InternalDataTable mainDataTable) {
		this.context = context;
		this.connectionBus = connectionBus;
		this.request = request;
		this.queryRequest = queryRequest;
		this.mainDataTable = mainDataTable;
		this.executor = executor;
		this.core = connectionBus.getCore();
		this.logger = logger;
	}

	/**
	 * Returns one result per sub object type name that differs from the main table. It returns an
	 * empty list when the schema names specific members, when the table has no rows, or when the
	 * table has no primary key or no submetaobjectname column.
	 */
	static List<SubtypeQueryResult> executeHorizontalQueries(final ExecutionContext context,
															 final ConnectionBusImpl connectionBus,
															 final ILogNode logger,
															 final LimitedExecutor executor,
															 final InternalGetRequest request,
															 final QueryRequest queryRequest,
															 final InternalDataTable mainDataTable) {
		return new HorizontalDataRetriever(context, connectionBus, logger,
				executor, request, queryRequest, mainDataTable).executeQueries();
	}

	private List<SubtypeQueryResult> executeQueries() {

		// When the schema asks for specific primitive members, no subtype columns are fetched, so
		// the caller gets only the main table.
		if (queryRequest.schema().isDefined()) {
			Collection<String> memberNames = ((RetrievalSchema) queryRequest.schema().get()).getMetaPrimitiveNames();
			if (memberNames != null && memberNames.size() > 0) {
				// Horizontal inheritance is avoided, only the main table is returned instead.
				return Collections.emptyList();
			}
		}
		if (mainDataTable.getRowCount() > 0) {
			//Collect each dependent entity (i.e. each sub-meta entity) together with its id's
			InternalDataTableSchema tableSchema = mainDataTable.getSchema();
			InternalDataColumnSchema idColumn = tableSchema.getPrimaryKey();
			String megaObjectNameColumnName = "submetaobjectname";
			if (idColumn != null && tableSchema.hasColumn(megaObjectNameColumnName)) {
				int megaObjectNameColumnIndex = tableSchema.getColumnIndex(megaObjectNameColumnName);
				MultiValueMap<String, Long> dependentIdsPerEntityName = new MultiValueMap<>();
				String mainDataTableName = tableSchema.getName();
				for (IDataRow row : mainDataTable) {
					String megaObjectName = (String) row.getValue(context.underlyingContext(), megaObjectNameColumnIndex);
					// Null, empty and main-type names are skipped; those rows are already complete
					// in the main table. The comparison ignores case. For example, with main table
					// 'Multi.A', rows marked 'Multi.B' are grouped and rows marked 'multi.a' are
					// not.
					if (megaObjectName != null && !"".equals(megaObjectName) && !megaObjectName.equalsIgnoreCase(mainDataTableName)) {
						// Only rows whose sub object type differs from the main table need a dependent query.
						dependentIdsPerEntityName.put(megaObjectName, (Long) row.getValue(context.underlyingContext(), idColumn));
					}
				}
				if (!dependentIdsPerEntityName.isEmpty()) {
					// Execute the queries against the database
					return executeQueriesPerType(dependentIdsPerEntityName);
				}
			}
		}
		return Collections.emptyList();
	}

	private List<SubtypeQueryResult> executeQueriesPerType(final MultiValueMap<String, Long> dependentIdsPerEntityName) {
		// Without a schema the dependent queries follow no associations (depth 0).
		int remainingAssociationDepth = queryRequest.schema()
				.map(schema -> ((RetrievalSchema) schema).getAssociationDepth())
				.getOrElse(() -> 0);
		String mainDataTableName = mainDataTable.getSchema().getName();

		List<QueryExecution> dependentExecutions = new ArrayList<>();

		for (Map.Entry<String, Collection<Long>> entityEntry : dependentIdsPerEntityName.entrySet()) {
			String entityName = entityEntry.getKey();
			ArrayList<Long> dependentIds = new ArrayList<>(entityEntry.getValue());
			// Prepare query
			QueryInstance queryInstance = createDependsOnObjectQuery(entityName, mainDataTableName, dependentIds, remainingAssociationDepth);
			// Every type is scheduled in this loop before any result is collected in the next one.
			// The result order follows the map's entry order.
			dependentExecutions.add(QueryExecution.scheduleJava(executor, queryInstance, queryInstance.getQuery(), dependentIds));
		}
		// Gather all dependent executions in this execution.
		List<SubtypeQueryResult> result = new ArrayList<>();
		for (QueryExecution execution : dependentExecutions) {
			result.add(handleQueryResult(execution));
		}
		return result;
	}

	/**
	 * Collects the data table of the dependent execution together with the results of its association queries.
	 */
	private SubtypeQueryResult handleQueryResult(final QueryExecution execution) {

		InternalDataTable dependentDataTable = execution.getDataTable().get();

		// handle association queries of the dependentExecution.
		List<AssociationQueryResult> dependentQueryResults;
		QueryInstance queryInstance = execution.queryInstance();
		// Association queries are only started when the mapped subtype query has any.
		if (queryInstance.getAssociationQueries().isEmpty()) {
			dependentQueryResults = Collections.emptyList();
		} else {
			dependentQueryResults = executeDependentAssociationQueries(queryInstance,
					execution
			);
		}
		return new SubtypeQueryResult(dependentDataTable, dependentQueryResults);
	}

	private List<AssociationQueryResult> executeDependentAssociationQueries(final QueryInstance queryInstance,
			final QueryExecution execution) {

		// The dependent request keeps the deadline and token resolver of the original request, so
		// association queries share its time limit.
		QueryInstanceQueryRequest newQueryRequest = new QueryInstanceQueryRequest(
				queryInstance,
				queryRequest.deadline(),
				queryRequest.tokenResolver());

		// Passing this execution's ids restricts the association queries to the rows of this
		// subtype.
		List<AssociationQueryResult> dependentQueryResults = new AssociationDataRetriever(context, connectionBus, logger, executor, request, newQueryRequest, mainDataTable).executeDependentQueriesWithIds(
				execution.ids());

		return dependentQueryResults;
	}

	/**
	 * Create a query trying to retrieve attribute values of a child object type of a given object.
	 * Example:
	 * 1. DataTable 'M|A' with only the primary key 1 of an instance of 'Multi.A'.
	 * 2. DataTable 'M|B' with only the primary key 2 of an instance of objectName2 'Multi.B', which is derived from 'Multi.A'.
	 * Execute below query, trying to retrieve all attributes of 'Multi.B' with this single requested primary key '2' for which 'Multi.B' is indeed the correct object type. 
	 * SQL: 
	 * SELECT Multi.B.col1, Multi.B.col2, Multi.B.col3, Multi.A.col11, Multi.A.col22_1 
	 * FROM Multi.B 
	 * WHERE Multi.B.ID in (2) 
	 * OQL: 
	 * SELECT Multi.B.* 
	 * FROM Multi.B 
	 * WHERE Multi.B.ID in (2) 
	 */
	private QueryInstance createDependsOnObjectQuery(final String entityName,
			final String mainDataTableName,
			final Collection<Long> ids,
			final int associationDepth) {

		Mapper mapper = connectionBus.getDataStore().getMapper();

		// create query
		SelectQuery query = new SelectQuery();
		// SELECT Multi.B.*
		query.setSelectColumns(new SelectColumns(new SelectorLocation(entityName + ".*")));
		// FROM Multi.B
		query.setFrom(new FromClause(new FromLocation(entityName)));

		// WHERE
		WhereClause where = new WhereClause();
		query.setWhere(where);

		InternalRetrievalSchema schema = new InternalRetrievalSchema();
		schema.setAssociationDepth(associationDepth);
		// Only members declared on the listed meta objects are selected. This avoids fetching
		// again the columns the main table already holds.
		schema.setUseOnlyDeclaredMembers(true);
		IMetaObject entityObject;
		try {
			entityObject = connectionBus.getDomainModelUtil().getPersistableMetaObject(entityName);
		} catch (CoreRuntimeException e) {
			// The sub meta object name stored in the database is not present in the current domain model.
			// Throw an exception that tells which ids are affected and how to resolve it.
			boolean first = true;
			// The ids are joined with ", ", for example ids 2 and 5 give "2, 5".
			StringBuilder message = new StringBuilder();
			message.append("In the past, the object '").append(entityName)
					.append("' derives from the object '").append(mainDataTableName).append(".");
			message.append("This is the case for the following id('s): ");
			for (Number id : ids) {
				if (!first) {
					message.append(", ");
				} else {
					first = false;
				}
				message.append(id);
			}
			message.append(
					"To resolve this issue, change manually the data rows with these id's in all the tables");
			message.append(" which affect this object type.");
			message.append(
					" You can delete these rows or change the text in the column '")
					.append(mapper.getMappedSubMetaObjectNameColumnName()).append(
							"' to the name of a higher existing object type in the deriving sequence.");

			throw new ConnectionBusRuntimeException(message.toString(), e);
		}

		// The ID is looked up through the mapper because the database column name of the ID may
		// differ per entity.
		String idDatabaseColumnName = mapper.getColumnName(
				entityObject.getModelGUID(),
				entityName,
				ConnectionBusConstants.ID);
		// WHERE Multi.B.ID in (?)
		where.addItem(query.createDependentWhereTerm(new SelectorLocation(entityName + '.' + idDatabaseColumnName)));
		schema.addMetaObject(entityObject);

		// This adds the supertypes up to, but not including, the main table's type. For example,
		// with main 'Multi.A' and 'Multi.C' derived from 'Multi.B', which derives from 'Multi.A',
		// the schema holds Multi.C and Multi.B. If the main type is never reached, every supertype
		// up to the root is added.
		while ((entityObject = entityObject.getSuperObject()) != null
				&& !entityObject.getName().equals(mainDataTableName)) {
			schema.addMetaObject(entityObject);
		}

		QueryMapperRequest dependentMapperRequest = new QueryMapperRequest(
				context.underlyingContext(),
				core,
				connectionBus.getDomainModelUtil(),
				connectionBus.getDataStore().getMapper(),
				connectionBus.getQueryParser(),
				request,
				query,
				queryRequest.tokenResolver());
		dependentMapperRequest.setRetrievalSchema(schema);
		// The security setting of the original request carries over, so subtype rows are filtered
		// the same way as the main rows.
		dependentMapperRequest.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
		QueryInstance dependentQueryInstance = QueryMapper.getQueryInstances(dependentMapperRequest);
		// The guard avoids building the query string when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace(
					"Mapped query dependent of " + entityName + ": " + dependentQueryInstance);
		}
		return dependentQueryInstance;
	}

}
