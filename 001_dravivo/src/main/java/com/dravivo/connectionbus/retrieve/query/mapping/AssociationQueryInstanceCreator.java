/*
 * Builds the query that reads an association's id pairs: the parent and child id columns of the
 * association table are selected under the names parent and child. When the association's child is
 * not a subclass of the requested infimum, the infimum's table is inner-joined on its id column to
 * restrict the child side. Only when the retrieval schema asks for an amount or offset are limit,
 * offset, joins for the sort members and order terms added, with the parent and child columns
 * appended as the last order terms. A dependent where term on the parent column is then added, and
 * the query is returned inside a QueryInstance flagged as an association query.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.HashSet;
import java.util.Set;

public class AssociationQueryInstanceCreator {

    /**
     * The store also receives the id references created for the join conditions below.
     */
    private final IQueryMapperStore queryMapperStore;
    private final Mapper mapper;

    public AssociationQueryInstanceCreator(IQueryMapperStore queryMapperStore) {
        super();
        this.queryMapperStore = queryMapperStore;
        mapper = queryMapperStore.getMapper();
    }

    /**
     * Creates a query to map all ids of one object to another
     * e.g. (SELECT AssociationTable.ParentID AS parent, AssociationTable.ChildID AS child FROM m.AssociationTable )
     *
     * @param association the association to query
     * @param infimum the object the child side is restricted to
     * @param retrievalSchema optional schema with sorting and limiting
     * @return the association query instance
     */
    public QueryInstance getAssociationQueryInstance(
            final AssociationMapper association,
            final IMetaObject infimum,
            InternalRetrievalSchema retrievalSchema) {
        final SelectQuery query = new SelectQuery();
        query.setName(association.getMetaAssociation().getName());

        final String parentCol = association.getParentColumnName();
        final String childCol = association.getChildColumnName();
        final String tableName = association.getTableName();

        // Parent and child ids are both typed with the connection bus id type so later processing
        // reads them as ids.
        final DsSelectorLocation parentLocation = new DsSelectorLocation(tableName + "." + parentCol);
        parentLocation.setColumnName("parent");
        parentLocation.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

        final DsSelectorLocation childLocation = new DsSelectorLocation(tableName + "." + childCol);
        childLocation.setColumnName("child");
        childLocation.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

        query.setSelectColumns(new SelectColumns(parentLocation, childLocation));

        query.setFrom(new FromClause(new FromLocation(tableName)));

        // Runs before handleLimiting because its result tells handleLimiting that the infimum's
        // table is already joined, so it is not joined twice.
        boolean joinChild = joinWithChildTable(association, infimum, query, childLocation);
        // --------------------------------------------------
        // >> sorting & limiting
        // --------------------------------------------------
        if (retrievalSchema != null &&
                (retrievalSchema.getAmount() > 0 || retrievalSchema.getOffset() > 0)) {

            // Sorting and sort joins are added only for paging; with amount and offset both zero
            // or below, sort expressions in the schema are ignored and the query stays unordered.
            handleLimiting(infimum, query, childLocation, retrievalSchema, joinChild);

            if (query.getOrderByTerms() == null) {
                query.setOrderByTerms(new OrderByTerms());
            }

            // Takes the direction of the last existing order term, or ascending when there is
            // none; after sorting by name descending, the parent and child terms are also appended
            // descending.
            OrderByTerm.OrderByType type = query.getOrderByTerms().stream()
                    .reduce((first,second) -> second)
                    .map(t -> t.getDirection())
                    .orElse(OrderByTerm.OrderByType.ASCENDING);

            // The parent column is always appended after the requested sort terms, so rows with
            // equal sort values still come in a fixed order across pages.
            query.getOrderByTerms().addTerm(
                    new OrderByTerm(parentLocation).setDirection(type));

            // The child column is appended only when no existing order term has a unique name
            // equal to the id constant.
            if(!hasTerm(query, ConnectionBusConstants.ID)) {
                query.getOrderByTerms().addTerm(
                        new OrderByTerm(childLocation).setDirection(type));
            }
        }

        // --------------------------------------------------
        // << sorting & limiting
        // --------------------------------------------------

        final WhereClause clause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        // The dependent term gets a new location built from the parent column's name, so it is a
        // separate object from the parent select column.
        clause.addItem(query.createDependentWhereTerm(new DsSelectorLocation(parentLocation.getName())));
        query.setWhere(clause);

        final QueryInstance result = new QueryInstance();
        result.setAssociationQuery(true);
        result.setQuery(query);
        return result;
    }

    /**
     * Expects order terms to be set; the caller ensures this before calling.
     */
    private boolean hasTerm(SelectQuery query, String field) {
        return query.getOrderByTerms().stream().anyMatch(term ->
            term.getField().getUniqueName().equals(field));
    }

    /**
     * Copies offset and amount onto the query, then for each sort expression looks up the member
     * on the infimum and fails if it is absent; the table of the object that declares the member
     * is inner-joined on its id equal to the child column unless already joined, and an order term
     * on that table's column is appended in the requested direction.
     */
    private void handleLimiting(IMetaObject infimum, SelectQuery q, DsSelectorLocation childLocation, InternalRetrievalSchema retrievalSchema, boolean joinChild) {
        q.setOffset(retrievalSchema.getOffset());
        q.setLimit(retrievalSchema.getAmount());

        // Seeded with the infimum's name only when joinWithChildTable added its table; it is not
        // extended inside the loop.
        Set<String> joined = new HashSet<>();
        if(joinChild)
            joined.add(infimum.getName());

        // Two sort members on the same object each build a join; the second is dropped only if
        // JoinClauseElement equality treats the two as equal.
        Set<JoinClauseElement> added = new HashSet<>();

        for (ISortExpression sort : retrievalSchema.getSortExpressions()) {
            String memberName = sort.getMemberName();
            IMetaPrimitive primitive = infimum.getMetaPrimitive(memberName);
            if (primitive == null) {
                throw new ConnectionBusRuntimeException(
                        "Cannot order by on "
                                + memberName
                                + ", because "
                                + infimum.getName()
                                + " does not have this member.");
            }

            DsSelectorLocation childRef = childLocation;

            // The declaring object may differ from the infimum, such as a superclass, which is why
            // its own table is joined and used for ordering.
            IMetaObject sortingObj = primitive.getParent();
            String sortingTable = mapper.getTableName(sortingObj);

            if (!joined.contains(sortingObj.getName())) {
                FromLocation from = new FromLocation(sortingTable);
                JoinClauseElement innerJoin = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
                innerJoin.setFromLocation(from);
                String columnName = mapper.getColumnName(sortingObj.getModelGUID(), sortingObj.getName(), ConnectionBusConstants.ID);
                DsSelectorLocation joinLocation = new DsSelectorLocation(sortingTable + "." + columnName);

                WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                whereTerm.setLeftElementField(joinLocation);
                whereTerm.setRightElementField(childRef);
                queryMapperStore.addIdReference(childRef);

                WhereClause w = new WhereClause();
                w.addItem(whereTerm);
                innerJoin.setWhereClause(w);

                if (added.add(innerJoin))
                    q.addJoin(innerJoin);
            }

            OrderByTerms orderBy = q.getOrderByTerms();
            if (orderBy == null)
                q.setOrderByTerms(orderBy = new OrderByTerms());

            String column = mapper.getColumnName(primitive);
            SelectorLocation location = new SelectorLocation(sortingTable + "." + column);
            OrderByTerm term = new OrderByTerm(location);
            // Any direction other than ASC, including a null direction, sorts descending.
            term.setDirection(ISortExpression.SortDirection.ASC.equals(sort.getDirection()) ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
            orderBy.addTerm(term);
        }
    }

    // limiting & sorting might require additional joins.
    private boolean joinWithChildTable(AssociationMapper association, IMetaObject infimum, SelectQuery q, DsSelectorLocation childRef) {
        boolean added = false;

        // Check if infimum is child.
        // If not add join with infimum to associations child table.
        if (association.getChild().isSubClassOf(infimum))
            return added;

        String sortingTable = mapper.getTableName(infimum);
        FromLocation from = new FromLocation(sortingTable);
        JoinClauseElement innerJoin = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
        innerJoin.setFromLocation(from);
        String columnName = mapper.getColumnName(infimum.getModelGUID(), infimum.getName(), ConnectionBusConstants.ID);
        DsSelectorLocation joinLocation = new DsSelectorLocation(sortingTable + "." + columnName);

        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whereTerm.setLeftElementField(joinLocation);
        whereTerm.setRightElementField(childRef);
        queryMapperStore.addIdReference(childRef);

        WhereClause w = new WhereClause();
        w.addItem(whereTerm);
        innerJoin.setWhereClause(w);

        q.addJoin(innerJoin);
        added = true;

        return added;
    }
}
