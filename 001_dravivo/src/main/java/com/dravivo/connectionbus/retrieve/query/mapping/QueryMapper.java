/*
 * Translates one parsed object query into a mapped query ready to run, including the queries that
 * go with it. A mapper instance is built per query (one per part for a union) and holds the
 * mapping state: new select columns, where, group by and having clauses, from locations, id
 * references and security access ids. Helper mappers receive the instance as an IQueryMapperStore
 * and read and write that state through it. The constructor prepares the from locations,
 * getMappedQueries runs the clause mappers, security and optimization in a fixed order, and
 * getQueryInstance assembles the resulting SelectQuery with any count and aggregate row queries.
 * Union parts are each mapped by their own instance and then combined under a parent union query.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest$;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.IDomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.optimization.QueryOptimizer;
import com.dravivo.connectionbus.retrieve.query.mapping.optimization.QueryOptimizerResult;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.MultiValueMap;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scala.Tuple2;

/**
 * Each instance maps a single query once: the entry point builds an instance, calls
 * getMappedQueries, and discards the instance afterwards, apart from the first mapper of a union.
 */
public class QueryMapper implements IQueryMapperStore {
    private final QueryMapperRequest queryMapperRequest;
    private final Mapper mapper;
    private final ICore core;
    private final IDomainModelUtil domainModelUtil;
    /**
     * Keyed by the unique name of each from and join location; a LinkedHashMap so the locations
     * keep query order. Filled by prepareQueryFromElements and putOriginalQueryFromLocation, and
     * read everywhere after the constructor.
     */
    private LinkedHashMap<String, MetaObjectInfo> originalQueryFromLocations;
    /**
     * Created lazily by putJoinPartFromLocation and null until then; optimizeQuery merges it over
     * the original locations.
     */
    private LinkedHashMap<String, MetaObjectInfo> joinPartQueryFromLocations;
    private final DependentJoinCollection dependentJoinCollection;
    /**
     * Keyed as "<from location unique name>:<primitive name>" by the three-argument
     * addSelectColumn.
     */
    private final Map<String, ColumnDefinition> columnDefinitionCollection;
    private final SelectColumnsMapper selectColumnsMapper;
    private WhereClauseMapper whereClauseMapper;
    /**
     * Created together with newSelectColumnsMap on the first addSelectColumn call, so both stay
     * null for a query that adds no columns.
     */
    private SelectColumns newSelectColumns;
    /**
     * Lookup for the select columns: locations by unique name and other columns by alias;
     * unaliased non-location columns appear only in the list.
     */
    private Map<String, SelectColumn> newSelectColumnsMap;
    private WhereClause newWhereClause;
    private SelectColumns newGroupByColumns;
    private WhereClause newHavingClause;
    private Map<String, SelectColumn> newGroupByColumnsMap;
    /**
     * Cached by the no-argument getSubmetaobjectNameLocation so the column is built once per
     * mapper.
     */
    private SelectorLocation submetaobjectNameLocation;
    /**
     * Set first by preretrieveSecurityMainObjectAccessIds and overwritten by handleSecurity; stays
     * null when the main from element is a subquery.
     */
    private Set<UUID> metaobjectAccessIds;
    private final QueryFromLocationsMapper queryFromLocationsMapper;
    private IMetaObject mainMetaObject;
    private FromClauseElement mainFromClauseElement;
    /**
     * Keyed by alias, or by name when no alias is set; the optimizer returns a replacement that is
     * stored back here.
     */
    private MultiValueMap<String, SelectorLocation> idReferences;
    /**
     * Counter behind getNewUniqueId; only advanced on a mapper without a parent store.
     */
    private int uniqueId;
    /**
     * Boxed so null can mean "not yet computed" for the lazy isObjectQuery.
     */
    private Boolean isObjectQuery;

    /**
     * Private: instances are made only by getQueryInstances, the union mapping and recursive
     * subquery mapping. The order of the assignments matters: validation needs domainModelUtil,
     * and prepareQueryFromElements needs the mapper.
     */
    private QueryMapper(QueryMapperRequest queryMapperRequest) {
        this.queryMapperRequest = queryMapperRequest;
        this.core = queryMapperRequest.getCore();
        this.domainModelUtil = queryMapperRequest.getDomainModelUtil();
        this.mapper = queryMapperRequest.mapper;
        // With a retrieval schema, its entity name is checked against the from entities and their
        // super types (throwing when absent), and its distinct, offset, limit and sort settings
        // are written into the request's query before the from locations are read.
        if (queryMapperRequest.retrievalSchema != null) {
            validateSchemaMetaObjectName(Optional.ofNullable(queryMapperRequest.retrievalSchema.getMetaObjectName()));
            enrichQueryWithSchemaParts(queryMapperRequest.query, queryMapperRequest.retrievalSchema);
        }
        // Subqueries in the from clause are mapped recursively here, so construction already does
        // mapping work; the helper mappers below are created only after the from locations exist.
        this.prepareQueryFromElements(queryMapperRequest.query);
        this.dependentJoinCollection = new DependentJoinCollection(this);
        this.columnDefinitionCollection = new HashMap<>();
        this.selectColumnsMapper = new SelectColumnsMapper(this);
        this.queryFromLocationsMapper = new QueryFromLocationsMapper(this);
    }

    /**
     * Returns null for a non-union query when security denies access, because getMappedQueries
     * returns null in that case.
     */
    public static QueryInstance getQueryInstances(QueryMapperRequest queryMapperRequest) {
        QueryInstance queryInstance;
        if (queryMapperRequest.query.isUnion()) {
            queryInstance = getQueryInstancesOfUnion(queryMapperRequest);
        } else {
            queryInstance = new QueryMapper(queryMapperRequest).getMappedQueries();
        }
        return queryInstance;
    }

    /**
     * Maps each union part with its own mapper on a cloned request, then moves the first part's
     * name, association queries, ordering and paging onto a new parent union query. Count and
     * aggregate row queries are built by the first part's mapper against that parent.
     */
    private static QueryInstance getQueryInstancesOfUnion(QueryMapperRequest queryMapperRequest) {
        List<SelectQuery> selectQueries = queryMapperRequest.query.getSelectQueries();
        if (selectQueries == null) {
            throw new ConnectionBusRuntimeException("Query is a union query, but no union parts are specified.");
        }
        // A union needs at least two parts; a list with zero or one part is rejected with the same
        // kind of exception as a missing list.
        if (selectQueries.size() <= 1) {
            throw new ConnectionBusRuntimeException("Query is a union query, but 0 or 1 union parts are specified.");
        }
        // Order by terms set on the union query itself are copied to the first part.
        if (queryMapperRequest.query.getOrderByTerms() != null) {
            selectQueries.get(0).setOrderByTerms(queryMapperRequest.query.getOrderByTerms());
        }
        // Example: with no order by on the union or the first part, but "order by Name" on the
        // last part, the first part takes "order by Name" and the loop below removes it from the
        // later parts.
        SelectQuery lastPart = selectQueries.get(selectQueries.size() - 1);
        if (selectQueries.get(0).getOrderByTerms() == null && lastPart.getOrderByTerms() != null) {
            // The first part has no order by, so take the one of the last part.
            selectQueries.get(0).setOrderByTerms(lastPart.getOrderByTerms());
        }
        SelectQuery parentSelectQuery = new SelectQuery();
        QueryInstance firstPartQueryInstance = null;
        QueryMapper firstMapper = null;
        parentSelectQuery.setUnion(true);
        for (SelectQuery unionPartQuery : selectQueries) {
            // firstPartQueryInstance is still null only while the first part is processed, so
            // every later part loses its order by terms before it is mapped.
            if (firstPartQueryInstance != null) {
                // Only the first part keeps its order by terms
                unionPartQuery.setOrderByTerms(null);
            }
            // The union's predefined parameter values are shared by every part, so a parameter
            // resolves the same way in each part.
            unionPartQuery.setPreDefinedParameterValues(queryMapperRequest.query.getPreDefinedParameterValues());
            // A clone is used so that swapping in the part query does not change the caller's
            // request.
            QueryMapperRequest unionQueryMapperRequest = queryMapperRequest.clone();
            unionQueryMapperRequest.query = unionPartQuery;
            QueryMapper unionPartQueryMapper = new QueryMapper(unionQueryMapperRequest);
            QueryInstance queryInstance = unionPartQueryMapper.getMappedQueries();
            if (firstPartQueryInstance == null) {
                firstMapper = unionPartQueryMapper;
                firstPartQueryInstance = queryInstance;
            }
            SelectQuery mappedUnionSelectQuery = queryInstance.getQuery();
            parentSelectQuery.addSelectQuery(mappedUnionSelectQuery);
            // The union-all flag is read from the unmapped part and copied onto its mapped query,
            // so it survives the mapping.
            boolean isCurrentQueryUnionAll = unionPartQuery.isUnionAll();
            if (isCurrentQueryUnionAll) {
                mappedUnionSelectQuery.setUnionAll(true);
            }
        }
        QueryInstance parentQueryInstance = new QueryInstance();
        parentQueryInstance.setQuery(parentSelectQuery);
        // The first part's mapped name, association queries, order by, limit and offset become
        // those of the whole union.
        if (firstPartQueryInstance != null) {
            SelectQuery firstPartQuery = firstPartQueryInstance.getQuery();
            parentSelectQuery.setName(firstPartQuery.getName());
            // Take over the association queries of the first part
            for (Object singleMetaObjectQuery : firstPartQueryInstance.getAssociationQueries()) {
                parentQueryInstance.addAssociationQuery((Tuple2) singleMetaObjectQuery);
            }
            parentSelectQuery.setOrderByTerms(firstPartQuery.getOrderByTerms());
            parentSelectQuery.setLimit(firstPartQuery.getLimit());
            parentSelectQuery.setOffset(firstPartQuery.getOffset());
        }
        // After being copied to the parent, ordering and paging are cleared on every part, the
        // first part included, so they apply only to the combined result.
        for (SelectQuery unionPartQuery: parentSelectQuery.getSelectQueries()) {
            unionPartQuery.setOrderByTerms(null);
            unionPartQuery.setLimit(0);
            unionPartQuery.setOffset(0);
        }
        // A positive limit or offset on the union query itself overrides what was taken from the
        // first part; zero leaves it unchanged.
        if (queryMapperRequest.query.getLimit() > 0) {
            parentQueryInstance.getQuery().setLimit(queryMapperRequest.query.getLimit());
        }
        if (queryMapperRequest.query.getOffset() > 0) {
            parentQueryInstance.getQuery().setOffset(queryMapperRequest.query.getOffset());
        }

        // Count and aggregate row queries are created by the mapper of the first part.
        if (firstMapper != null) {
            if (queryMapperRequest.request.shouldRetrieveCount()) {
                firstMapper.setCountQuery(parentQueryInstance, parentSelectQuery);
            }
            // Aggregate row queries are created only when a retrieval schema defines at least one
            // aggregate row.
            if (queryMapperRequest.retrievalSchema != null && queryMapperRequest.retrievalSchema.getAggregateRowDefinitions().size() > 0) {
                firstMapper.addAggregateRowsQueries(parentQueryInstance, parentSelectQuery);
            }
        }
        return parentQueryInstance;
    }

    /**
     * The steps run in a fixed order. A from location as main element gets the full path: where,
     * select, security ids, group by, having, order by, join conditions and association splitting,
     * then from locations, security and optimization. A subquery as main element gets only its
     * select columns and from locations and is never filtered by security. Returns null when
     * security denies access.
     */
    private QueryInstance getMappedQueries() {
        boolean enabled;
        try {
            boolean isMainFromLocation = mainFromClauseElement instanceof FromLocation;
            if (isMainFromLocation) {
                // The where clause is mapped before the select columns.
                this.mapWhereClauseWhereTerms();
            }
            if (isMainFromLocation) {
                this.mapSelectColumns();
            } else {
                this.mapSubQuerySelectColumns();
            }
            if (isMainFromLocation) {
                // Loads the main object's access ids before the group by, having, order by and
                // join mapping, so they are already available through getMainMetaobjectAccessIds
                // during those steps.
                this.preretrieveSecurityMainObjectAccessIds();
                this.mapGroupByTerms();
                this.mapHavingWhereClause();
                this.mapOrderByTerms();
                this.mapJoinClauseWhereTerms();
                this.splitFromClauseAssociations();
            }
            // Runs after the clause mappers for both kinds of main element.
            queryFromLocationsMapper.mapQueryFromLocations();
            if (isMainFromLocation) {
                // A schema that uses only its declared members bypasses handleSecurity completely,
                // so no security where clause or case columns are added.
                if (getRetrievalSchema() != null && getRetrievalSchema().useOnlyDeclaredMembers()) {
                    // Security is not handled when only the declared members of the schema are used
                    enabled = true;
                } else {
                    enabled = this.handleSecurity();
                }
            } else {
                enabled = true;
            }
            // Optimization runs after security, so the security where terms and case columns are
            // part of what the optimizer receives and returns.
            this.optimizeQuery();
        } catch (ConnectionBusRuntimeException e) {
            String query = this.getOriginalQuery().toString();
            throw new ConnectionBusRuntimeException(e.getLocalizedMessage() + ", exception occurred on mapping the following query: " + query, e);
        }
        QueryInstance queryInstance;
        if (enabled) {
            queryInstance = getQueryInstance();
        } else {
            queryInstance = null;
        }
        return queryInstance;
    }

    /**
     * Only collects the main meta object's access ids; the handler is told to return ids only, and
     * nothing here changes the mapped clauses.
     */
    private void preretrieveSecurityMainObjectAccessIds() {
        ObjectAccessHandler objectAccessHandler = new ObjectAccessHandler(this, this.queryMapperRequest.mustAddObjectAccessCaseExpressions);
        objectAccessHandler.setHandleIdByCommonHandler(true);
        objectAccessHandler.setGetOnlyMetaobjectAccessIds(true);
        objectAccessHandler.setConstraintsQuery(this.queryMapperRequest.isConstraintsQuery());
        ObjectAccessInfo objectAccessInfo = objectAccessHandler.getObjectAccessInfo(this.getMainMetaObject(), queryMapperRequest.getMetaobjectAccessIdsToDiscard());
        metaobjectAccessIds = objectAccessInfo.getMetaobjectAccessIds();
    }

    /**
     * Returns false when the user has no access, which makes getMappedQueries return null.
     * Otherwise it applies security to the where and group by clauses, may add case columns, and
     * adds the security where clause unless an equal one is already present.
     */
    private boolean handleSecurity() {
        ObjectAccessHandler objectAccessHandler = new ObjectAccessHandler(this, this.queryMapperRequest.mustAddObjectAccessCaseExpressions);
        // When the handler reports that no check is needed, the ids from
        // preretrieveSecurityMainObjectAccessIds remain in place.
        if (!objectAccessHandler.mustCheckSecurity()) {
            return true;
        }
        objectAccessHandler.setHandleIdByCommonHandler(true);
        objectAccessHandler.setConstraintsQuery(this.queryMapperRequest.isConstraintsQuery());
        ObjectAccessInfo objectAccessInfo = objectAccessHandler.getObjectAccessInfo(this.getMainMetaObject(), queryMapperRequest.getMetaobjectAccessIdsToDiscard());
        metaobjectAccessIds = objectAccessInfo.getMetaobjectAccessIds();
        // With no access ids found, the ids to discard are added into the returned set itself, so
        // the query instance carries those ids instead of an empty set.
        if (metaobjectAccessIds.size() == 0 && queryMapperRequest.getMetaobjectAccessIdsToDiscard() != null) {
            metaobjectAccessIds.addAll(queryMapperRequest.getMetaobjectAccessIdsToDiscard());
        }
        if (!objectAccessInfo.hasAccess()) {
            this.core.getLogger("ConnectionBus_Security").debug("No access rights to execute query '" + this.getOriginalQuery() + '\'');
            return false;
        }
        if (this.newWhereClause != null) {
            this.getWhereClauseMapper().handleSecurity(this.newWhereClause, objectAccessInfo.getMetaobjectAccessIds());
        }
        if (this.newGroupByColumns != null) {
            GroupByClauseMapper.handleSecurity(this, this.newGroupByColumns, objectAccessInfo.getMetaobjectAccessIds());
        }
        // added starts as true and becomes false only when case columns are added without the
        // optimization.
        boolean added = true;
        if (this.queryMapperRequest.mustAddObjectAccessCaseExpressions) {
            added = this.addObjectAccessCaseExpressions(objectAccessInfo, added);
        }
        // Example: without case columns, added is true, so the where clause is skipped only when
        // the mapped where already holds a constraints term with the same access ids. With
        // unoptimized case columns, added is false and the where clause is always added when the
        // info has one.
        if (objectAccessInfo.hasWhereClause() && !(added && this.securityAlreadyExists(objectAccessInfo.getMetaobjectAccessIds()))) {
            this.putSecurityWhereClause(objectAccessInfo.createWhereClause());
        }
        return true;
    }

    /**
     * Adds one boolean select column per meta object access, aliased "__sec_<id>" (for example
     * "__sec_3" when the next unique id is 3), which tells per row whether that access applies.
     * Returns whether the optimized form was used, or the incoming value when the query is an
     * aggregate.
     */
    private boolean addObjectAccessCaseExpressions(ObjectAccessInfo objectAccessInfo, boolean added) {
        if (handleObjectAccessForAggregate(objectAccessInfo)) {
            return added;
        }
        List<ObjectAccessTerm> objectAccessTerms = objectAccessInfo.getObjectAccessTerms();
        // Optimization needs both a security where clause and access rights that cover everything
        // requested. In that case the where clause already limits rows to accessible ones, and
        // each case column is reduced to "when true then true".
        boolean canOptimize = objectAccessInfo.hasWhereClause() && this.canOptimizeObjectAccessCaseExpressions(objectAccessTerms);
        for (ObjectAccessTerm objectAccessTerm: objectAccessTerms) {
            for (IMetaObjectAccess objectAccess: objectAccessTerm.getMetaobjectAccessList()) {
                ObjectAccessCaseExpr objectAccessCaseExpr = new ObjectAccessCaseExpr(objectAccess);
                if (canOptimize) {
                    objectAccessCaseExpr.addWhen(ValueBoolean.getInstanceTrue(), ValueBoolean.getInstanceTrue());
                } else {
                    WhereClauseItem where = objectAccessTerm.getWhereTerm(objectAccess);
                    // For terms that must check the object type, the access condition is ANDed
                    // with "submetaobject name column = the term's meta object name", so the
                    // access applies only to rows of that type.
                    if (objectAccessTerm.mustCheckObjectType()) {
                        WhereClause typeWhere = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                        WhereTerm submetaobjectNameWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                        submetaobjectNameWhereTerm.setLeftElementField(getSubmetaobjectNameLocation());
                        submetaobjectNameWhereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(objectAccessTerm.getMetaobject().getName()));
                        typeWhere.addItem(submetaobjectNameWhereTerm);
                        typeWhere.addItem(where);
                        where = typeWhere;
                    }
                    objectAccessCaseExpr.addWhen(where, ValueBoolean.getInstanceTrue());
                    objectAccessCaseExpr.setElseExpr(ValueBoolean.getInstanceFalse());
                }
                objectAccessCaseExpr.setAlias("__sec_" + this.getNewUniqueId());
                this.addSelectColumn(objectAccessCaseExpr);
            }
        }
        return canOptimize;
    }

    /**
     * Returns true when at least one select column is an aggregate. That case skips the case
     * columns, and every aggregate column gets its own security where clause instead.
     */
    private boolean handleObjectAccessForAggregate(ObjectAccessInfo objectAccessInfo) {
        boolean isAggregate = false;
        // Collects the access-id sets already turned into where clauses, so aggregates sharing one
        // set add that clause only once; it stays null until the first clause is added.
        Set<Set<Set<UUID>>> processedMetaObjectAccessIds = null;
        for (ListIterator<SelectColumn> it = this.newSelectColumns.listIterator() ; it.hasNext(); ) {
            SelectColumn selectColumn = it.next();
            if (selectColumn instanceof AggregateExpr) {
                isAggregate = true;
                AggregateExpr aggregateExpr = (AggregateExpr) selectColumn;
                processedMetaObjectAccessIds = this.handleObjectAccessForAggregate(objectAccessInfo, processedMetaObjectAccessIds, it, aggregateExpr);
            }
        }
        return isAggregate;
    }

    /**
     * Adds the security where clause for one aggregate's accesses unless that set of ids was
     * handled already. When the handler throws a SecurityRuntimeException, the aggregate's place
     * in the select list is taken by a null value. An aliased aggregate keeps its unique name as
     * the null column's name, so result columns keep their names.
     */
    private Set<Set<Set<UUID>>> handleObjectAccessForAggregate(ObjectAccessInfo objectAccessInfo, Set<Set<Set<UUID>>> processedMetaObjectAccessIds, ListIterator<SelectColumn> it, AggregateExpr selectColumn) {
        ObjectAccessHandler objectAccessHandler = new ObjectAccessHandler(this, false);
        try {
            ObjectAccessWhereClauseResult result = objectAccessHandler.getObjectAccessInfo(selectColumn, objectAccessInfo.getMetaobjectAccessIds());
            if (result != null && result.getWhereClauseItem() != null) {
                Set metaObjectAccessIds = result.getMetaObjectAccessIds();
                if (processedMetaObjectAccessIds == null || !processedMetaObjectAccessIds.contains(metaObjectAccessIds)) {
                    this.putSecurityWhereClause(result.getWhereClauseItem());
                    if (processedMetaObjectAccessIds == null) {
                        processedMetaObjectAccessIds = new HashSet<>();
                    }
                    processedMetaObjectAccessIds.add(metaObjectAccessIds);
                }
            }
        } catch (SecurityRuntimeException e) {
            ValueNull replacingValueNull;
            if (selectColumn.getAlias() != null) {
                replacingValueNull = new ValueNull(selectColumn.getUniqueName());
            } else {
                replacingValueNull = ValueNull.getInstance();
            }
            // Replaces the element last returned by next(), so the column list keeps its size and
            // order.
            it.set(replacingValueNull);
        }
        // The aggregate is marked as accessible to all after its security is resolved, whether it
        // was kept or replaced by a null.
        selectColumn.setAccessToAll();
        return processedMetaObjectAccessIds;
    }

    /**
     * Optimization is ruled out for sudo contexts and for requests that do not restrict results by
     * security. When all access rights are requested, each access must allow delete and give write
     * access to every primitive and parent association of the main meta object. When only read is
     * requested, read access to all of them is required. If neither applies, or there are no
     * terms, the result stays true.
     */
    private boolean canOptimizeObjectAccessCaseExpressions(List<ObjectAccessTerm> objectAccessTerms) {
        if (this.getContext().isSudo()) {
            return false;
        }
        if (this.getQueryMapperRequest().doNotRestrictResultsBySecurity()) {
            return false;
        }
        IMetaObject mainMetaObject = this.getMainMetaObject();
        boolean mustCheckPartialCreate = false;
        boolean mustCheckPartialWrite = false;
        boolean mustCheckPartialRead;
        if (this.getRequest().mustRetrieveAllAccessRights()) {
            mustCheckPartialCreate = true;
            mustCheckPartialWrite = true;
            mustCheckPartialRead = true;
        } else {
            mustCheckPartialRead = this.getRequest().mustRetrieveAccessRight(GetRequest$.MODULE$.ReadAccess());
        }
        boolean optimize = true;
        // The labelled loop stops at the first access that fails a check, since one failure
        // already rules out optimization.
        outerLoop:
        for (ObjectAccessTerm objectAccessTerm : objectAccessTerms) {
            for (IMetaObjectAccess metaobjectAccess : objectAccessTerm.getMetaobjectAccessList()) {
                if (mustCheckPartialCreate && !metaobjectAccess.isAllowDelete()) {
                    optimize = false;
                    break outerLoop;
                } else {
                    if (mustCheckPartialWrite) {
                        boolean hasWriteAccessToAllPrimitives = true;
                        for (IMetaPrimitive metaPrimitive : mainMetaObject.getMetaPrimitives()) {
                            if (!metaobjectAccess.providesWriteAccess(metaPrimitive.getName())) {
                                hasWriteAccessToAllPrimitives = false;
                                break;
                            }
                        }

                        if (!hasWriteAccessToAllPrimitives) {
                            optimize = false;
                            break outerLoop;
                        }

                        boolean hasWriteAccessToAllAssociations = true;
                        for (IMetaAssociation metaPrimitive : mainMetaObject.getMetaAssociationsParent()) {
                            if (!metaobjectAccess.providesWriteAccess(metaPrimitive.getName())) {
                                hasWriteAccessToAllAssociations = false;
                                break;
                            }
                        }

                        if (!hasWriteAccessToAllAssociations) {
                            optimize = false;
                            break outerLoop;
                        }
                    } else if (mustCheckPartialRead) {
                        boolean hasReadAccessToAllPrimitives = true;
                        for (IMetaPrimitive metaPrimitive : mainMetaObject.getMetaPrimitives()) {
                            if (!metaobjectAccess.providesReadAccess(metaPrimitive.getName())) {
                                hasReadAccessToAllPrimitives = false;
                                break;
                            }
                        }

                        if (!hasReadAccessToAllPrimitives) {
                            optimize = false;
                            break outerLoop;
                        }

                        boolean hasReadAccessToAllAssociations = true;
                        for (IMetaAssociation metaPrimitive : mainMetaObject.getMetaAssociationsParent()) {
                            if (!metaobjectAccess.providesReadAccess(metaPrimitive.getName())) {
                                hasReadAccessToAllAssociations = false;
                                break;
                            }
                        }

                        if (!hasReadAccessToAllAssociations) {
                            optimize = false;
                            break outerLoop;
                        }
                    }
                }
            }
        }
        return optimize;
    }

    /**
     * Returns false when there is no mapped where clause yet.
     */
    private boolean securityAlreadyExists(Set<UUID> metaobjectAccessIds) {
        boolean alreadyExists = false;
        if (this.newWhereClause != null) {
            alreadyExists = this.securityAlreadyExists(metaobjectAccessIds, this.newWhereClause);
        }
        return alreadyExists;
    }

    /**
     * Evaluates the clause tree: under AND one item holding the same security is enough, under OR
     * every item must hold it. The loop stops early once the answer is fixed. Example: for "A OR
     * B", where A matches and B does not, the loop passes A, stops at B and returns false. An
     * empty clause returns false.
     */
    private boolean securityAlreadyExists(Set<UUID> metaobjectAccessIds, WhereClause whereClause) {
        boolean isOr = WhereClause.WhereClauseOperatorType.OR.equals(whereClause.getWhereClauseOperatorType());
        boolean alreadyExists = false;
        for (WhereClauseItem whereClauseItem: whereClause.getItems()) {
            if (whereClauseItem instanceof WhereClause) {
                alreadyExists = this.securityAlreadyExists(metaobjectAccessIds, (WhereClause) whereClauseItem);
            } else {
                alreadyExists = this.securityAlreadyExists(metaobjectAccessIds, (WhereTerm) whereClauseItem);
            }
            if (alreadyExists && !isOr || !alreadyExists && isOr) {
                break;
            }
        }
        return alreadyExists;
    }

    /**
     * Only constraints-query terms count, and their access-id set must equal the given set exactly
     * through Objects.equals.
     */
    private boolean securityAlreadyExists(Set<UUID> metaobjectAccessIds, WhereTerm whereTerm) {
        boolean alreadyExists = false;
        if (whereTerm.isConstraintsQueryTerm()) {
            alreadyExists = Objects.equals(metaobjectAccessIds, whereTerm.getMetaobjectAccessIds());
        }
        return alreadyExists;
    }

    /**
     * Adds a security condition so that it always restricts the whole where clause. An empty or
     * absent clause is replaced by the item (wrapped in an AND when it is a single term), an AND
     * clause gets the item in front, and any other clause is nested with the item under a new AND,
     * so the item is never ORed with the user's conditions.
     */
    protected void putSecurityWhereClause(WhereClauseItem whereClauseItem) {
        WhereClause currentWhereClause = this.getNewWhereClause();
        if (currentWhereClause == null || currentWhereClause.getItems().size() == 0) {
            if (whereClauseItem instanceof WhereClause) {
                this.setNewWhereClause((WhereClause) whereClauseItem);
            } else {
                currentWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                currentWhereClause.addItem(whereClauseItem);
                this.setNewWhereClause(currentWhereClause);
            }
        } else {
            if (WhereClause.WhereClauseOperatorType.AND.equals(currentWhereClause.getWhereClauseOperatorType())) {
                // The security item goes in front of the existing items
                currentWhereClause.getItems().add(0, whereClauseItem);
            } else {
                WhereClause newWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                newWhereClause.addItem(whereClauseItem);
                newWhereClause.addItem(currentWhereClause);
                this.setNewWhereClause(newWhereClause);
            }
        }
    }

    /**
     * Combines the mapped parts with settings taken from the request's query, including distinct,
     * dependent where term, from clause, order by, offset and limit. The name is set only when a
     * main meta object exists, which excludes wildcard and subquery main elements. The count and
     * aggregate row queries are built from the assembled query after the query instance is
     * created.
     */
    private QueryInstance getQueryInstance() {
        SelectQuery originalQuery = this.getOriginalQuery();
        SelectQuery newSelectQuery = new SelectQuery();
        JoinClause joinClause = queryFromLocationsMapper.getJoinClause();
        if (originalQuery.isDistinct()) {
            newSelectQuery.setDistinct(true);
        }
        IMetaObject mainMetaObject = getMainMetaObject();
        if (mainMetaObject != null) {
            newSelectQuery.setName(mainMetaObject.getName());
        }
        newSelectQuery.setDependentWhereTerm(originalQuery.getDependentWhereTerm());
        newSelectQuery.setSelectColumns(this.getSelectColumns());
        // The from clause object is shared with the request's query, including any renaming done
        // by splitFromClauseAssociations.
        newSelectQuery.setFrom(originalQuery.getFrom());
        newSelectQuery.setJoin(joinClause);
        newSelectQuery.setWhere(this.getNewWhereClause());
        newSelectQuery.setOrderByTerms(originalQuery.getOrderByTerms());
        newSelectQuery.setGroupColumns(this.getNewGroupByColumns());
        newSelectQuery.setHaving(this.getNewHavingClause());
        newSelectQuery.setOffset(originalQuery.getOffset());
        newSelectQuery.setLimit(originalQuery.getLimit());

        QueryInstanceCreator queryInstanceCreator = new QueryInstanceCreator(this);
        QueryInstance queryInstance = queryInstanceCreator.getQueryInstance(newSelectQuery, mainMetaObject);
        if (queryMapperRequest.shouldRetrieveCount) {
            this.setCountQuery(queryInstance, newSelectQuery);
        }
        if (queryMapperRequest.retrievalSchema != null && queryMapperRequest.retrievalSchema.getAggregateRowDefinitions().size() > 0) {
           this.addAggregateRowsQueries(queryInstance, newSelectQuery);
        }
        // Stores the ids from handleSecurity, or from the pre-retrieval when security was skipped,
        // with the instance.
        queryInstance.setMetaobjectAccessIds(this.metaobjectAccessIds);
        queryInstance.setRetrievalSchema(this.getRetrievalSchema());
        return queryInstance;
    }

    /**
     * Also called by the union mapping on the first part's mapper, with the parent union query as
     * the base.
     */
    private void addAggregateRowsQueries(QueryInstance queryInstance, SelectQuery originalQuery) {
        AggregateQueryCreator aggregateQueryCreator = new AggregateQueryCreator(this);
        List<SelectQuery> aggregateQueries = aggregateQueryCreator.createAggregateRowsQueries(originalQuery);
        for (SelectQuery aggregateQuery : aggregateQueries) {
            queryInstance.addAggregateRowQuery(aggregateQuery);
        }
    }


    /**
     * Shared with the union mapping, like addAggregateRowsQueries.
     */
    private void setCountQuery(QueryInstance queryInstance, SelectQuery originalQuery) {
        AggregateQueryCreator aggregateQueryCreator = new AggregateQueryCreator(this);
        SelectQuery countQuery = aggregateQueryCreator.createMainCountQuery(originalQuery);
        queryInstance.setCountQuery(countQuery);
    }

    @Override
    public void addDependentJoinElements(String dependentFromLocationKey) {
        Iterable<JoinClauseElement> dependentJoins = dependentJoinCollection.getAndRemoveDependentJoinElements(dependentFromLocationKey);
        if (dependentJoins != null) {
            for (JoinClauseElement join : dependentJoins) {
                queryFromLocationsMapper.addJoinElement(join);
            }
        }
    }

    @Override
    public void mapJoinElement(JoinClauseElement join) {
        queryFromLocationsMapper.mapJoinElement(join);
    }

    /**
     * Works on the request's query in place. Each Location in the from clause is given to a
     * JoinSplitter as an inner join, and the list of association joins is passed from element to
     * element so it builds up. An extended location is renamed to its first path element, and all
     * collected joins are put in front of the existing join elements.
     */
    private void splitFromClauseAssociations() {
        SelectQuery newSelectQuery = this.getOriginalQuery();
        FromClause fromClause = newSelectQuery.getFrom();
        if (fromClause != null) {
            List<JoinClauseElement> associationJoins = null;
            for (FromClauseElement from: fromClause.getElements()) {
                if (from instanceof Location) {
                    Location location = (Location) from;
                    JoinSplitter joinSplitter = new JoinSplitter(this, JoinOperator.JoinOperatorType.INNER, location, associationJoins);
                    associationJoins = joinSplitter.split();
                    if (joinSplitter.isExtended()) {
                        location.setName(location.get(0));
                    }
                }
            }
            if (associationJoins != null) {
                newSelectQuery.getJoin().getElements().addAll(0, associationJoins);
            }
        }
    }

    private void optimizeQuery() {
        // A copy, so merging the join-part locations does not change originalQueryFromLocations;
        // on equal keys the join-part entry wins.
        Map<String, MetaObjectInfo> fromLocations = new LinkedHashMap<>(getOriginalQueryFromLocations());
        if (joinPartQueryFromLocations != null) {
            fromLocations.putAll(joinPartQueryFromLocations);
        }
        QueryOptimizer queryOptimizer = new QueryOptimizer(getOriginalQuery().getFrom(), fromLocations, idReferences, newSelectColumns, queryFromLocationsMapper.getJoinClause(), newWhereClause);
        QueryOptimizerResult result = queryOptimizer.optimizeQuery();
        // The optimizer's id references, select columns and where clause replace the mapper's own,
        // and getQueryInstance uses those results.
        idReferences = result.idReferences();
        newSelectColumns = result.selectColumns();
        newWhereClause = result.whereClause();
    }

    private void mapSelectColumns() {
        selectColumnsMapper.mapSelectColumns();
    }

    private void mapSubQuerySelectColumns() {
        selectColumnsMapper.mapSubQuerySelectColumns();
    }

    /**
     * Only a non-null where clause is mapped, so newWhereClause stays null when the query has
     * none.
     */
    private void mapWhereClauseWhereTerms() {
        WhereClause whereClause = this.getOriginalQuery().getWhere();
        if (whereClause != null) {
            this.setNewWhereClause(this.getWhereClauseMapper().map(whereClause, true));
        }
    }

    private void mapGroupByTerms() {
        // Group by mapping runs only when the query has at least one group column.
        SelectColumns select = this.queryMapperRequest.query.getGroupColumns();
        if (select != null && select.size() > 0) {
            GroupByClauseMapper.map(this);
        }
    }

    private void mapHavingWhereClause() {
        WhereClause whereClause = this.getOriginalQuery().getHaving();
        if (whereClause != null) {
            this.setNewHavingClause(this.getWhereClauseMapper().map(whereClause, false));
        }
    }

    private void mapOrderByTerms() {
        OrderByClauseMapper.map(this);
    }

    /**
     * Maps each join's condition, which may add new joins. When a new join element was added, the
     * mapped condition moves to it. When joins were added without a last element, the condition
     * goes to the query's where clause. Otherwise it replaces the join's own condition. In the
     * first two cases the original join's condition is cleared.
     */
    private void mapJoinClauseWhereTerms() {
        JoinClause joinClause = this.getOriginalQuery().getJoin();
        if (joinClause != null) {
            WhereClauseMapper whereClauseMapper = this.getWhereClauseMapper();
            // Iterate over a copy of the join elements
            List<JoinClauseElement> originalJoinElements = new ArrayList<>(joinClause.getElements());
            for (JoinClauseElement joinClauseElement: originalJoinElements) {
                WhereClause where = joinClauseElement.getWhereClause();
                if (where != null && where.getItems().size() > 0) {
                    WhereClause newWhere = whereClauseMapper.map(where, true);
                    JoinClauseElement joinClauseElementAdded = whereClauseMapper.getLastAddedJoinElement();
                    if (joinClauseElementAdded == null) {
                        if (whereClauseMapper.joinsAdded()) {
                            // Joins were added, so put it in the where clause of the query
                            this.addToWhereClause(newWhere);
                            joinClauseElement.setWhereClause(null);
                        } else {
                            joinClauseElement.setWhereClause(newWhere);
                        }
                    } else {
                        // Move the mapped where clause to the last added join
                        joinClauseElementAdded.setWhereClause(newWhere);
                        joinClauseElement.setWhereClause(null);
                    }
                }
            }
        }
    }

    /**
     * The first condition becomes the where clause as is; later ones are combined with the
     * existing clause through the two-argument WhereClause constructor.
     */
    private void addToWhereClause(WhereClause whereClause) {
        if (newWhereClause == null) {
            newWhereClause = whereClause;
        } else {
            newWhereClause = new WhereClause(newWhereClause, whereClause);
        }
    }

    public Mapper getMapper() {
        return mapper;
    }

    /**
     * Records every from and join location in originalQueryFromLocations under the original
     * element's unique name. FromLocations are stored as clones. A SubQuery is mapped at once by a
     * nested mapper that reads all association depths and inherits the security-disabled flag, and
     * its query is replaced in place by the mapped one. The first from element becomes the main
     * element.
     */
    private void prepareQueryFromElements(SelectQuery originalQuery) {
        Mapper mapper = this.getMapper();
        originalQueryFromLocations = new LinkedHashMap<>();
        FromClause fromClause = originalQuery.getFrom();
        FromClauseElement mainFromClauseElement = null;
        for (FromClauseElement from: fromClause.getElements()) {
            FromClauseElement fromClause1;
            if (from instanceof FromLocation) {
                fromClause1 = ((FromLocation) from).clone();
            } else if (from instanceof SubQuery) {
                SubQuery subQuery = (SubQuery) from;
                SelectQuery querySubQuery = subQuery.getQuery();
                InternalRetrievalSchema retrievalSchema = new InternalRetrievalSchema();
                retrievalSchema.setAssociationDepth(-1);
                QueryMapperRequest queryMapperRequest = new QueryMapperRequest(this, querySubQuery);
                queryMapperRequest.setRetrievalSchema(retrievalSchema);
                queryMapperRequest.setSecurityDisabled(this.queryMapperRequest.isSecurityDisabled);
                QueryInstance queryInstance = QueryMapper.getQueryInstances(queryMapperRequest);
                subQuery.setQuery(queryInstance.getQuery());
                fromClause1 = subQuery;
            } else {
                // Only FromLocation and SubQuery elements are accepted in the from clause.
                throw new ConnectionBusRuntimeException("Unknown from element type on this location ('" + from + "'.");
            }
            originalQueryFromLocations.put(from.getUniqueName(), new MetaObjectInfo(this.core, this.domainModelUtil, mapper, fromClause1));
            // The first element of the from clause is the main one
            if (mainFromClauseElement == null) {
                mainFromClauseElement = fromClause1;
            }
        }
        this.mainFromClauseElement = mainFromClauseElement;
        JoinClause joinClause = originalQuery.getJoin();
        if (joinClause != null) {
            for (JoinClauseElement joinClauseElement: joinClause.getElements()) {
                FromLocation fromLocation = joinClauseElement.getFromLocation();
                // Join locations are stored as clones too, under their own unique names, and may
                // overwrite a from entry with the same name.
                MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, this.domainModelUtil, mapper, fromLocation.clone());
                originalQueryFromLocations.put(fromLocation.getUniqueName(), metaObjectInfo);
            }
        }
    }

    /**
     * An absent schema entity name skips the check.
     */
    private void validateSchemaMetaObjectName(Optional<String> optionalSchemaMetaObjectName) {
        optionalSchemaMetaObjectName.ifPresent(this::verifyMetaObjectName);
    }

    /**
     * Example: for a query from an entity whose super type is named in the schema, the name is
     * found among the super types and no exception is thrown. A name found nowhere throws, with
     * the from entity names listed in the message.
     */
    private void verifyMetaObjectName(String schemaMetaObjectName) {
        if (!findSchemaMetaObject(schemaMetaObjectName, allFromEntitiesWithSuperTypes())) {
            throw new ConnectionBusRuntimeException("Entity '" + schemaMetaObjectName
                + "' not found neither in list of entities "
                + fromEntityNames().collect(Collectors.joining(", "))
                + " nor in their super-type entities");
        }
    }

    private boolean findSchemaMetaObject(String schemaMetaObjectName, Stream<String> allFromEntities) {
        return allFromEntities.anyMatch(Predicate.isEqual(schemaMetaObjectName));
    }

    /**
     * Every call to fromEntities builds a new stream, so it can be used twice here.
     */
    private Stream<String> allFromEntitiesWithSuperTypes() {
        Stream<IMetaObject> allSuperEntities =
            fromEntities()
                .map(IMetaObject::getSuperObjects)
                .flatMap(Collection::stream);

        return Stream.concat(fromEntities(), allSuperEntities)
            .map(IMetaObject::getName);
    }

    /**
     * Resolves every from element name, subquery elements included, to its persistable meta
     * object.
     */
    private Stream<IMetaObject> fromEntities() {
        return fromEntityNames()
            .map(domainModelUtil::getPersistableMetaObject);
    }

    private Stream<String> fromEntityNames() {
        return getOriginalQuery()
            .getFrom()
            .getElements()
            .stream()
            .map(FromClauseElement::getName);
    }

    /**
     * Schema settings only fill gaps. Distinct can only be switched on, an offset or limit of 0
     * takes the schema value, and sort expressions are added only when the query has no order by
     * terms.
     */
    private void enrichQueryWithSchemaParts(SelectQuery query, RetrievalSchema retrievalSchema) {
        if (retrievalSchema.isDistinct()) {
            query.setDistinct(retrievalSchema.isDistinct());
        }
        // Only set offset or limit if not set
        if (query.getOffset() == 0) {
            query.setOffset(retrievalSchema.getOffset());
        }
        if (query.getLimit() == 0) {
            query.setLimit(retrievalSchema.getAmount());
        }
        List<ISortExpression> sortExpressionList = retrievalSchema.getSortExpressions();
        if (sortExpressionList.size() > 0) {
            if (query.getOrderByTerms() == null) {
                query.setOrderByTerms(new OrderByTerms());
            }
            OrderByTerms orderByTerms = query.getOrderByTerms();
            if (orderByTerms.size() == 0) {
                for (ISortExpression sortExpression: sortExpressionList) {
                    OrderByTerm newTerm = new OrderByTerm(new SelectorLocation(sortExpression.getMemberName()));
                    // Any direction other than ascending is mapped to descending.
                    OrderByTerm.OrderByType orderByType = sortExpression.getDirection() == ISortExpression.SortDirection.ASC ?
                            OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING;
                    newTerm.setDirection(orderByType);
                    orderByTerms.addTerm(newTerm);
                }
            }
        }
    }

    /**
     * Throws when called before prepareQueryFromElements has run in the constructor.
     */
    public Map<String, MetaObjectInfo> getOriginalQueryFromLocations() {
        if (originalQueryFromLocations == null) {
            throw new IllegalStateException("Original query from locations not yet initialized.");
        }
        return originalQueryFromLocations;
    }

    /**
     * Stores a clone under the caller's key, which need not equal the location's own unique name.
     * It becomes the main element when there is none or the current main element's unique name is
     * "?".
     */
    public void putOriginalQueryFromLocation(String uniqueName, FromLocation fromLocation) {
        FromLocation fromLocationClone = fromLocation.clone();
        MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, this.domainModelUtil, this.getMapper(), fromLocationClone, true);
        originalQueryFromLocations.put(uniqueName, metaObjectInfo);
        if (mainFromClauseElement == null || mainFromClauseElement.getUniqueName().equals("?")) {
            // Replace the main element when there is none or it is a wildcard
            mainFromClauseElement = fromLocationClone;
        }
    }

    /**
     * The map is created on the first call; a later call with the same name replaces the entry.
     */
    public void putJoinPartFromLocation(String uniqueName, FromLocation fromLocation) {
        if (joinPartQueryFromLocations == null) {
            joinPartQueryFromLocations = new LinkedHashMap<>();
        }
        FromLocation fromLocationClone = fromLocation.clone();
        MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, this.domainModelUtil, this.getMapper(), fromLocationClone);
        joinPartQueryFromLocations.put(uniqueName, metaObjectInfo);
    }

    /**
     * Returns null both when no join-part location was ever added and when the name is unknown.
     */
    public MetaObjectInfo getJoinPartFromLocation(String uniqueName) {
        return joinPartQueryFromLocations != null ? joinPartQueryFromLocations.get(uniqueName) : null;
    }

    public SelectQuery getOriginalQuery() {
        return queryMapperRequest.query;
    }

    public IContext getContext() {
        return queryMapperRequest.context;
    }

    private WhereClause getNewWhereClause() {
        return newWhereClause;
    }

    private void setNewWhereClause(WhereClause whereClause) {
        newWhereClause = whereClause;
    }

    private WhereClause getNewHavingClause() {
        return newHavingClause;
    }

    private void setNewHavingClause(WhereClause whereClause) {
        newHavingClause = whereClause;
    }

    /**
     * Delegates to the from locations mapper, so the result depends on what it has mapped so far.
     */
    public SelectColumnInfo getLocationSelectColumnInfo(String uniqueLocationName) {
        return queryFromLocationsMapper.getLocationSelectColumnInfo(uniqueLocationName);
    }

    /**
     * Appends to the column list and indexes the column for getSelectColumn. With duplicate keys
     * both columns stay in the list, but the map keeps only the later one.
     */
    public void addSelectColumn(SelectColumn selectColumn) {
        if (newSelectColumns == null) {
            newSelectColumns = new SelectColumns();
            newSelectColumnsMap = new HashMap<>();
        }
        newSelectColumns.addColumns(selectColumn);
        if (selectColumn instanceof Location) {
            newSelectColumnsMap.put(((Location) selectColumn).getUniqueName(), selectColumn);
        } else {
            String selectColumnAlias = selectColumn.getAlias();
            if (selectColumnAlias != null) {
                newSelectColumnsMap.put(selectColumnAlias, selectColumn);
            }
        }
    }

    /**
     * Example: from location unique name "o1" and primitive "Name" record a column definition
     * under "o1:Name" before the column is added.
     */
    public void addSelectColumn(FromLocation fromLocation, IMetaPrimitive metaPrimitive, DsSelectorLocation selectColumn) {
        String columnKey = fromLocation.getUniqueName() + ':' + metaPrimitive.getName();
        ColumnDefinition columnDefinition = new ColumnDefinition(selectColumn, null);
        columnDefinitionCollection.put(columnKey, columnDefinition);
        addSelectColumn(selectColumn);
    }

    public SelectColumns getSelectColumns() {
        return newSelectColumns;
    }

    public SelectColumn getSelectColumn(String uniqueLocationName) {
       return newSelectColumnsMap == null ? null : newSelectColumnsMap.get(uniqueLocationName);
    }

   /**
    * Removes duplicate group by columns by alias, or by selector name when there is no alias.
    * Example: two unaliased SelectorLocations named "Order.Name" produce a single group column.
    * Columns with neither key are always appended.
    */
   public void addGroupByColumn(SelectColumn groupByColumn) {
        if (newGroupByColumns == null) {
            newGroupByColumns = new SelectColumns();
            newGroupByColumnsMap = new HashMap<>();
        }
        String alias = groupByColumn.getAlias();
        if (alias == null && groupByColumn instanceof SelectorLocation) {
            alias = ((SelectorLocation) groupByColumn).getName();
        }
        if (alias == null) {
            newGroupByColumns.addColumns(groupByColumn);
        } else {
            if (!newGroupByColumnsMap.containsKey(alias)) {
                newGroupByColumns.addColumns(groupByColumn);
                newGroupByColumnsMap.put(alias, groupByColumn);
            }
        }
    }

    private SelectColumns getNewGroupByColumns() {
        return newGroupByColumns;
    }

    public InternalRetrievalSchema getRetrievalSchema() {
        return queryMapperRequest.retrievalSchema;
    }

    /**
     * Lazily resolves the meta object of the main from location. Returns null for a subquery main
     * element or the "?" wildcard; a null result is not cached, so the check repeats on each call.
     */
    public final IMetaObject getMainMetaObject() {
        if (mainMetaObject == null && this.mainFromClauseElement != null && this.mainFromClauseElement instanceof FromLocation) {
            FromLocation mainFromLocation = ((FromLocation) this.mainFromClauseElement);
            if (!mainFromLocation.getName().equals("?")) { // Not a wildcard select query
                MetaObjectInfo metaObjectInfo = new MetaObjectInfo(this.core, this.domainModelUtil, this.getMapper(), mainFromLocation);
                mainMetaObject = metaObjectInfo.getMetaObject();
            }
        }
       return mainMetaObject;
    }

    public final FromClauseElement getMainFromClauseElement() {
        return mainFromClauseElement;
    }

    @Override
    public SelectorLocation getSubmetaobjectNameLocation() {
        if (submetaobjectNameLocation == null) {
            MetaObjectInfo metaObjectInfo = this.getOriginalQueryFromLocations().get(this.getMainFromClauseElement().getUniqueName());
            if (metaObjectInfo == null) {
                // No from location registered, create the info from the main from clause element
                MetaObjectInfo mainMetaObjectInfo = new MetaObjectInfo(this.core, this.domainModelUtil, this.getMapper(), this.getMainFromClauseElement());
                metaObjectInfo = mainMetaObjectInfo;
            }
            String submetaobjectNameAttribute = metaObjectInfo.getMappedObjectName() + '.' + mapper.getMappedSubMetaObjectNameColumnName();
            submetaobjectNameLocation = new SelectorLocation(submetaobjectNameAttribute);
            submetaobjectNameLocation.setAccessToAll();
            metaObjectInfo.setUsedForAttributes();
        }
        return submetaobjectNameLocation;
    }

    @Override
    public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String fromLocationUniqueName) {
        IMetaObject superObject = metaObject;
        while (superObject.getSuperObject() != null) {
            superObject = superObject.getSuperObject();
        }
        SelectorLocation result;
        MetaObjectInfo metaObjectInfo;
        String uniqueName;
        if (metaObject.getSuperObject() == null) {
            result = new SelectorLocation(fromLocationUniqueName + '.' + mapper.getMappedSubMetaObjectNameColumnName());
            if (this.mapper.getTableName(metaObject.getName()).equals(fromLocationUniqueName)) {
                metaObjectInfo = this.getOriginalQueryFromLocations().get(metaObject.getName());
            } else {
                metaObjectInfo = this.getOriginalQueryFromLocations().get(fromLocationUniqueName);
            }
        } else {
            DependentJoinCollection dependentJoinCollection = this.getDependentJoinCollection();
            JoinClauseElement joinElement = dependentJoinCollection.createMappedJoin(metaObject, superObject, fromLocationUniqueName);
            uniqueName = joinElement.getFromLocation().getUniqueName();
            result = new SelectorLocation(uniqueName + '.' + mapper.getMappedSubMetaObjectNameColumnName());
            if (!dependentJoinCollection.doesLastJoinAlreadyExist()) {
                queryFromLocationsMapper.addJoinElement(joinElement);
            }
            metaObjectInfo = this.getOriginalQueryFromLocations().get(uniqueName);
        }
        result.setAccessToAll();
        if (metaObjectInfo != null) {
            metaObjectInfo.setUsedForAttributes();
        }
        return result;
    }

    @Override
    public SelectorLocation getSubmetaobjectNameLocation(IMetaObject metaObject, String fromLocationName, IMetaAssociation metaAssociation) {
        IMetaObject superObject = metaObject;
        while (superObject.getSuperObject() != null) {
            superObject = superObject.getSuperObject();
        }

        String entityName = this.mapper.getTableName(superObject);
        StringBuilder uniqueName = new StringBuilder();
        uniqueName.append("sec");
        uniqueName.append(this.getNewUniqueId());
        uniqueName.append(superObject.getName());
        String mappedEntityName = this.mapper.getDatabaseName(uniqueName.toString());
        FromLocation fromLocation = new FromLocation(entityName, mappedEntityName);
        AssociationMapper associationMapper = new AssociationMapper(mapper, metaAssociation, metaObject);
        WhereClause whereClause = new WhereClause();
        String idColumnName =this.mapper.getColumnName(superObject.getModelGUID(), superObject.getName(), ConnectionBusConstants.ID);
        SelectorLocation idLocation = new SelectorLocation(mappedEntityName + '.' + idColumnName);
        SelectorLocation fromColumn = new SelectorLocation(fromLocationName + '.' + associationMapper.getParentColumnName());
        this.addIdReference(fromColumn);
        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, idLocation, fromColumn);
        whereClause.addItem(whereTerm);
        JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.LEFT_OUTER, fromLocation, whereClause);
        queryFromLocationsMapper.addJoinElement(joinClauseElement);
        SelectorLocation result = new SelectorLocation(mappedEntityName + '.' + this.mapper.getMappedSubMetaObjectNameColumnName());
        result.setAccessToAll();
        MetaObjectInfo metaObjectInfo = this.getOriginalQueryFromLocations().get(mappedEntityName);
        if (metaObjectInfo != null) {
            metaObjectInfo.setUsedForAttributes();
        }
        return result;
    }

    public Map<String, ColumnDefinition> getColumnDefinitionCollection() {
        return columnDefinitionCollection;
    }

    public DependentJoinCollection getDependentJoinCollection() {
        return dependentJoinCollection;
    }

    /**
     * Created on first use and then reused, so the where, having and join condition mapping share
     * one instance and its last-added-join state.
     */
    public final WhereClauseMapper getWhereClauseMapper() {
        if (whereClauseMapper == null) {
            whereClauseMapper = new WhereClauseMapper(this);
        }
        return whereClauseMapper;
    }

    public final SelectColumnsMapper getSelectColumnsMapper() {
        return this.selectColumnsMapper;
    }

    /**
     * True when no result type is given or the result type is ENTITY; computed once.
     */
    public final boolean isObjectQuery() {
        if (isObjectQuery == null) {
            isObjectQuery = queryMapperRequest.resultType == null || queryMapperRequest.resultType == ResultType.ENTITY;
        }
        return isObjectQuery;
    }

    /**
     * Nested mappers delegate to their parent store, so ids come from one counter and generated
     * aliases stay unique across subqueries. At the root the first id is 1.
     */
    public final int getNewUniqueId() {
        if (queryMapperRequest.parentQueryMapperStore != null) {
            return  queryMapperRequest.parentQueryMapperStore.getNewUniqueId();
        }
        return ++this.uniqueId;
    }

    public InternalGetRequest getRequest() {
        return queryMapperRequest.request;
    }

    public IQueryMapperStore getParentQueryMapperStore() {
        return queryMapperRequest.parentQueryMapperStore;
    }

    public QueryMapperRequest getQueryMapperRequest() {
        return queryMapperRequest;
    }

    @Override
    public void addIdReference(SelectorLocation idLocation) {
        if (idReferences == null) {
            idReferences = new MultiValueMap<>();
        }
        // The alias is used as key when present, otherwise the name
        String idLocationName = idLocation.getAlias() != null ? idLocation.getAlias() : idLocation.getName();
        idReferences.put(idLocationName, idLocation);
    }

    /**
     * Returns a new empty list when no id reference has been stored at all.
     */
    public Collection<SelectorLocation> getIdReference(SelectorLocation idLocation) {
        if (idReferences != null) {
            // The alias is used as key when present, otherwise the name
            String idLocationName = idLocation.getAlias() != null ? idLocation.getAlias() : idLocation.getName();
            return idReferences.getCollection(idLocationName);
        }
        return new ArrayList<>(0);
    }

    /**
     * Null until the security pre-retrieval runs, and it never runs for a subquery main element.
     */
    public Set<UUID> getMainMetaobjectAccessIds() {
        return metaobjectAccessIds;
    }

    @Override
    public ICore getCore() {
        return core;
    }

    @Override
    public IDomainModelUtil getDomainModelUtil() {
        return domainModelUtil;
    }

    @Override
    public QueryParser getQueryParser() {
        return queryMapperRequest.getQueryParser();
    }

    @Override
    public TokenResolver getTokenResolver() {
        return queryMapperRequest.getTokenResolver();
    }
}
