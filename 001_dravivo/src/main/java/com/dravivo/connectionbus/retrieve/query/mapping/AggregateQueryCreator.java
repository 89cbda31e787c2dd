/*
 * Derives count and aggregate queries from an already mapped main select query, using the shared
 * query mapper store for the main from element, the request's retrieval schema, column lookup,
 * unique ids and database names. createMainCountQuery either counts rows directly over the main
 * query's from, join and where parts, or, for distinct, union or non-object queries, wraps a
 * reduced copy in a subquery aliased AGGR1 and counts its rows. createAggregateRowsQueries builds
 * one outer query per aggregate-row definition; each requested aggregate is rewritten to refer to
 * columns of the AGGR1 subquery, associated attributes with deeper paths become extra subquery
 * columns of the inner copy, and AVG over non-floating types is cast to DECIMAL first.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregateQueryCreator {
    private IQueryMapperStore queryMapperStore;

    public AggregateQueryCreator(IQueryMapperStore queryMapperStore) {
        super();
        this.queryMapperStore = queryMapperStore;
    }

    /**
     * Used both as the alias of the inner subquery and as the prefix of every rewritten column
     * reference, so the outer aggregate columns resolve against that subquery.
     */
    private static final String AGGREGATE_SUBQUERY_ALIAS = "AGGR1";

    /**
     * Without wrapping, the result itself receives the main query's clauses and selects COUNT(*)
     * directly; with wrapping, SELECT DISTINCT a, b FROM T becomes SELECT COUNT(*) FROM (SELECT
     * DISTINCT a, b FROM T) AGGR1.
     */
    public SelectQuery createMainCountQuery(SelectQuery mainQuery) {
        SelectQuery result = new SelectQuery();
        SelectQuery innerQuery = result;

        // Distinct and union queries must be counted as rows of a subquery, since counting over
        // their from clause directly would ignore duplicate removal and the union branches; the
        // same wrapping is used when there is no main from element or the query is not an object
        // query.
        if (queryMapperStore.getMainFromClauseElement() == null || !queryMapperStore.isObjectQuery()
                || mainQuery.isDistinct() || mainQuery.isUnion() || mainQuery.isUnionAll()) {
            innerQuery = new SelectQuery();
            // Only the first column goes into the inner select, or all columns for a distinct
            // query; a union without own columns keeps its branch queries instead.
            if (mainQuery.getSelectColumns() != null && mainQuery.getSelectColumns().size() > 0)
                innerQuery.setSelectColumns(mainQuery.isDistinct() ? mainQuery.getSelectColumns().clone()
                        : new SelectColumns(mainQuery.getSelectColumns().get(0)));
            // Union branches are carried over as they are, so the count covers every branch.
            innerQuery.setSelectQueries(mainQuery.getSelectQueries());

            innerQuery.setDistinct(mainQuery.isDistinct());
            innerQuery.setUnion(mainQuery.isUnion());
            innerQuery.setUnionAll(mainQuery.isUnionAll());

            SubQuery subQuery = new SubQuery(innerQuery);
            subQuery.setAlias(AGGREGATE_SUBQUERY_ALIAS);
            result.setFrom(new FromClause(subQuery));
        }

        // These clauses land on the wrapped inner query or, when no wrapping happened, on the
        // result itself, because innerQuery then refers to the result.
        innerQuery.setFrom(mainQuery.getFrom());
        innerQuery.setJoin(mainQuery.getJoin());
        innerQuery.setWhere(mainQuery.getWhere());

        // In the wrapped case grouping and having stay inside the subquery, so the outer COUNT
        // counts the grouped rows.
        innerQuery.setGroupColumns(mainQuery.getGroupColumns());
        innerQuery.setHaving(mainQuery.getHaving());

        SelectorLocation selectorLocation = new SelectorLocation("*");
        selectorLocation.setAccessToAll();
        AggregateExpr newColumn = new AggregateExpr(AggregateFunction.COUNT, selectorLocation);

        result.setSelectColumns(new SelectColumns(newColumn));

        // The result stays unnamed when the store has no main from element.
        if (queryMapperStore.getMainFromClauseElement() != null)
            result.setName(queryMapperStore.getMainFromClauseElement().getName());
        return result;
    }

    /**
     * Each definition map yields one query, and each entry of a map yields one aggregate column; a
     * definition with an empty map yields null from createAggregateQuery, and that null is added
     * to the list.
     */
    public List<SelectQuery> createAggregateRowsQueries(SelectQuery mainQuery) {
        List<SelectQuery> result = new ArrayList<SelectQuery>();

        for (Map<String, AggregateFunction> aggregateRowQueries : queryMapperStore.getQueryMapperRequest().retrievalSchema.getAggregateRowDefinitions()) {
            // A union query without own columns falls back to the columns of its first branch.
            SelectColumns oldColumns = mainQuery.getSelectColumns();
            if (oldColumns == null || oldColumns.size() == 0) {
                List<SelectQuery> selectQueries = mainQuery.getSelectQueries();
                if (selectQueries != null && selectQueries.size() > 0) {
                    oldColumns = selectQueries.get(0).getSelectColumns();
                }
            }

            // Fails when neither the main query nor its first branch supplies columns.
            if (oldColumns == null) {
                throw new ConnectionBusRuntimeException("Cannot create aggregate query. There are no select columns.");
            }

            SelectColumns newColumns = new SelectColumns();

            List<SelectColumn> additionalColumns = new ArrayList<SelectColumn>();

            for (Map.Entry<String, AggregateFunction> entry : aggregateRowQueries.entrySet()) {
                // convertAggregate returns the same constant for the five known functions and
                // throws for any other.
                AggregateFunction function = convertAggregate(entry.getValue());

                String key = entry.getKey();

                // additionalColumns collects the subqueries needed by this definition; it is fresh
                // per definition and shared by all its entries, so the inner copy carries them
                // all.
                AggregateExpr column = createAggregateExpr(function, key, additionalColumns);
                newColumns.addColumns(column);
            }

            SelectQuery subquery = createAggregateQuery(mainQuery, additionalColumns, newColumns);
            result.add(subquery);
        }

        return result;
    }

    /**
     * Chooses the aggregated expression in three ways: a key the store knows as a select column
     * becomes AGGR1.<unique name>; a path of more than two parts becomes a subquery added to
     * additionalColumns and referenced as AGGR1.<alias>; any other path is resolved through
     * QueryColumnItemHandler with a left outer join type and re-prefixed with AGGR1.
     */
    private AggregateExpr createAggregateExpr(AggregateFunction function, String key,
            List<SelectColumn> additionalColumns) {
        SelectColumn item = queryMapperStore.getSelectColumn(key);
        SelectColumn unwrappedExprToAggregate;

        if (item != null) {
            unwrappedExprToAggregate = new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + "." + item.getUniqueName())
                    .setPrimitiveType(item.getPrimitiveType());
        } else {
            SelectorLocation selectorLocation = new SelectorLocation(key);
            selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));

            // For a three-part path such as A.b.c the value is computed by its own subquery that
            // becomes a column of the inner query.
            if (selectorLocation.size() > 2) {
                SubqueryForAssociatedAttributeCreator subqueryCreator = new SubqueryForAssociatedAttributeCreator(
                        queryMapperStore);
                SubQuery subQuery = subqueryCreator.create(selectorLocation, function);
                // The alias is derived from "aggr" plus a new unique id from the store, passed
                // through the mapper's database naming, so several such subqueries in one inner
                // query get distinct aliases.
                String alias = queryMapperStore.getMapper().getDatabaseName(
                        "aggr" + queryMapperStore.getNewUniqueId(), 1);
                subQuery.setAlias(alias);
                additionalColumns.add(subQuery);

                unwrappedExprToAggregate = new SelectorLocation(AGGREGATE_SUBQUERY_ALIAS + "." + subQuery.getAlias())
                        .setPrimitiveType(subQuery.getPrimitiveType());
            } else {
                unwrappedExprToAggregate = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore,
                        selectorLocation, JoinOperator.JoinOperatorType.LEFT_OUTER).getLocation();

                // A two-part location gets the subquery alias as its prefix,
                // e.g. 'Entity.X' becomes 'AGGR1.X'
                if (unwrappedExprToAggregate instanceof SelectorLocation) {
                    SelectorLocation sl = (SelectorLocation) unwrappedExprToAggregate;
                    // Locations with a single element or more than two elements keep the name
                    // produced by the handler.
                    if (sl.getElements().length == 2) {
                        sl.setName(AGGREGATE_SUBQUERY_ALIAS + "." + sl.getLastElement());
                    }
                }
            }
        }

        // The check runs last so that all three cases above are handled the same way.
        unwrappedExprToAggregate = checkValidityOfExprToAggregate(unwrappedExprToAggregate, function);

        AggregateExpr newColumn = new AggregateExpr(function, unwrappedExprToAggregate);
        return newColumn;
    }

    private boolean isFloatingPointType(IMetaPrimitive.PrimitiveType primitiveType) {
        return primitiveType == IMetaPrimitive.PrimitiveType.Float
                || primitiveType == IMetaPrimitive.PrimitiveType.Decimal;
    }

    /**
     * For AVG over a type other than Float or Decimal, wraps the expression as CAST(expr AS
     * DECIMAL) so the average is computed on decimal values; every other function, and AVG over
     * floating types, returns the expression unchanged.
     */
    private SelectColumn checkValidityOfExprToAggregate(SelectColumn unwrappedExprToAggregate,
            AggregateFunction function) {
        SelectColumn exprToAggregate = unwrappedExprToAggregate;
        if (function == AggregateFunction.AVG
                && !isFloatingPointType(unwrappedExprToAggregate.getPrimitiveType())) {
            ExtendedFunction fun = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
            fun.addItem(unwrappedExprToAggregate);
            fun.addItem(DataType.DECIMAL);
            exprToAggregate = fun;
        }
        return exprToAggregate;
    }

    private SelectQuery createAggregateQuery(SelectQuery mainQuery, List<SelectColumn> additionalColumns,
            SelectColumns newColumns) {
        // A definition without any aggregate columns produces no query.
        if (newColumns.size() == 0) {
            return null;
        }

        SelectQuery aggregateQuery = new SelectQuery();

        aggregateQuery.setSelectColumns(newColumns);

        SelectQuery innerQuery = copyQueryForInnerUsage(mainQuery, additionalColumns, newColumns);

        SubQuery subQuery = new SubQuery(innerQuery);
        subQuery.setAlias(AGGREGATE_SUBQUERY_ALIAS);
        aggregateQuery.setFrom(new FromClause(subQuery));

        // Unlike the count query, this line needs a main from element in the store.
        aggregateQuery.setName(queryMapperStore.getMainFromClauseElement().getName());
        return aggregateQuery;
    }

    /**
     * Builds the inner query of the aggregate: the select columns (reduced or extended), then the
     * main query's from, join, where, grouping, having, distinct and union settings; union
     * branches are copied by calling this method on each branch.
     */
    private SelectQuery copyQueryForInnerUsage(SelectQuery mainQuery, List<SelectColumn> additionalColumns,
            SelectColumns newColumns) {
        SelectQuery innerQuery = new SelectQuery();
        if (mainQuery.getSelectColumns() != null && mainQuery.getSelectColumns().size() > 0) {
            // COUNT is never wrapped by the AVG cast, so its expression is the location built by
            // createAggregateExpr and the cast to Location holds for it.
            if (additionalColumns.size() == 0 && newColumns.size() == 1
                    && AggregateFunction.COUNT.equals(((AggregateExpr) newColumns.get(0)).getAggregateFunction())) {
                // optimization for a single COUNT() column
                Location expr = (Location) ((AggregateExpr) newColumns.get(0)).getExpr();
                // Keeps only the main column whose unique name matches the counted location,
                // falling back to the first main column, so the subquery carries one column
                // instead of all.
                SelectColumn matchingNewColumn = mainQuery.getSelectColumns().stream()
                        .filter(c -> c.getUniqueName().equals(expr.getUniqueName())).findFirst()
                        .orElse(mainQuery.getSelectColumns().get(0));
                innerQuery.setSelectColumns(new SelectColumns(matchingNewColumn));
            } else {
                // The main columns are cloned before appending, so the subquery columns do not end
                // up in the main query's column list.
                SelectColumns cols = mainQuery.getSelectColumns().clone();
                if (additionalColumns.size() > 0)
                    cols.addColumns(additionalColumns.toArray(new SelectColumn[additionalColumns.size()]));

                innerQuery.setSelectColumns(cols);
            }
        } else {
            // Each union branch gets the same additional columns and the same column choice as a
            // plain query would.
            List<SelectQuery> subQueries = new ArrayList<>();
            for (SelectQuery query : mainQuery.getSelectQueries())
                subQueries.add(copyQueryForInnerUsage(query, additionalColumns, newColumns));
            innerQuery.setSelectQueries(subQueries);
        }

        innerQuery.setFrom(mainQuery.getFrom());
        innerQuery.setJoin(mainQuery.getJoin());
        innerQuery.setWhere(mainQuery.getWhere());
        innerQuery.setGroupColumns(mainQuery.getGroupColumns());
        innerQuery.setHaving(mainQuery.getHaving());
        innerQuery.setDistinct(mainQuery.isDistinct());
        innerQuery.setUnion(mainQuery.isUnion());
        innerQuery.setUnionAll(mainQuery.isUnionAll());
        return innerQuery;
    }

    /**
     * Maps each of the five known functions to the same constant; any other value fails with a
     * runtime exception naming it.
     */
    private static AggregateFunction convertAggregate(AggregateFunction function) {
        switch (function) {
        case AVG:
            return AggregateFunction.AVG;
        case COUNT:
            return AggregateFunction.COUNT;
        case MAX:
            return AggregateFunction.MAX;
        case MIN:
            return AggregateFunction.MIN;
        case SUM:
            return AggregateFunction.SUM;
        default:
            throw new ConnectionBusRuntimeException("Unknown aggregate function: '" + function + "'.");
        }
    }
}
