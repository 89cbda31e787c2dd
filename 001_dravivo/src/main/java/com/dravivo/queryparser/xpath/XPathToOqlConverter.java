/*
 * Turns an XPath query text into a SelectQuery object tree. convert parses the text, optionally
 * rejects or warns about arithmetic, optimizes the AST, then builds the select, from, join and
 * where parts. The main path is flattened into a list of steps: the last entity step becomes the
 * FROM table, earlier steps are joined backwards from it, and each bracketed predicate is turned
 * recursively into where terms, joins or correlated subqueries. All methods share fromNames and
 * aliasCount, so aliases handed out by getNewAlias do not collide with names already in use in the
 * query being built.
 */
package com.dravivo.queryparser.xpath;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.names.NameUtil;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.parameters.ParameterType;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueFloat;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.datastorage.exception.LimitedXPathViolationException;
import com.dravivo.datastorage.model.Model;
import com.dravivo.datastorage.xpath.BinaryExpr;
import com.dravivo.datastorage.xpath.Expr;
import com.dravivo.datastorage.xpath.FunctionCallExpr;
import com.dravivo.datastorage.xpath.LiteralExpr;
import com.dravivo.datastorage.xpath.MxPathQuery;
import com.dravivo.datastorage.xpath.PathExpr;
import com.dravivo.datastorage.xpath.UnaryExpr;
import com.dravivo.datastorage.xpath.VariableExpr;
import com.dravivo.logging.ILogNode;
import com.dravivo.shared.util.StringUtils;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.Option;

/**
 * Converts XPath text queries to intermediary OQL query objects.
 */
public class XPathToOqlConverter {
    private static final String ID_COLUMN_NAME = ConnectionBusConstants.ID;
    /**
     * Limit passed to NameUtil.shortenName for every alias built by generateAlias, which combines
     * x, a counter and an entity or function name.
     */
    private static final int MAX_ALIAS_LENGTH = 30;

    /**
     * Every table name and alias used so far in the query being built. getNewAlias reads and
     * extends it, so an entity that appears a second time gets a generated alias instead of its
     * bare name. It is seeded from the constructor argument by copying the entries, not by keeping
     * that set.
     */
    private final Set<String> fromNames = new HashSet<String>();
    private final String xpathText;
    private final ParameterMap parameters;
    private final XPathQueryOptimizer optimizer;
    /**
     * When true, handlePredicates keeps the main predicates in the outer query instead of moving
     * them into an ID IN subquery.
     */
    private boolean parseQueryAsConstraintQuery;
    private final boolean limitedXPath;
    private final boolean forceXPathLimitation;
    /**
     * Shared counter behind generateAlias. It grows with every candidate alias, including ones
     * rejected as already used, so the numbers in aliases can skip.
     */
    private int aliasCount;
    private ILogNode logger;

    /**
     * Same as the full constructor with both limited-XPath flags off, so arithmetic in the query
     * is neither checked nor reported.
     */
    public XPathToOqlConverter(Model model, ILogNode logger, String xpathText, Set<String> fromNames,
                               IParameterMap parameters, boolean parseQueryContraint) {
        this(model, logger, xpathText, fromNames, parameters, parseQueryContraint, false, false);

    }

    public XPathToOqlConverter(Model model, ILogNode logger, String xpathText, Set<String> fromNames,
                               IParameterMap parameters, boolean parseQueryContraint,
                               boolean limitedXPath, boolean forceXPathLimitation) {
        this.logger = logger;
        this.xpathText = xpathText;
        this.optimizer = new XPathQueryOptimizer(model);
        this.parseQueryAsConstraintQuery = parseQueryContraint;
        this.limitedXPath = limitedXPath;
        this.forceXPathLimitation = forceXPathLimitation;

        if (fromNames != null) {
            this.fromNames.addAll(fromNames);
        }
        // A non-null parameters argument must be a ParameterMap because of the cast; null yields a
        // fresh empty map.
        this.parameters = parameters != null ? (ParameterMap) parameters : new ParameterMap();
    }

    /**
     * Parses the given XPath query (xpathText) and
     * returns it as a SelectQuery.
     */
    public SelectQuery convert() {
        // The limited-XPath check runs on the AST as parsed, before optimizer.optimize, so it
        // judges the query as written. Predefined parameter values are attached to the query
        // before any predicate is converted.
        final MxPathASTBuilder mxPathASTBuilder = new MxPathASTBuilder();
        final MxPathQuery ast = mxPathASTBuilder.buildMxPathQueryAST(this.getXPathText());
        if (limitedXPath) {
            checkXPathForMathematicalOperators(ast);
        }
        MxPathQuery pathQuery = optimizer.optimize(ast);

        SelectQuery query = new SelectQuery();
        query.setPreDefinedParameterValues(parameters);
        handleQueryExpression(query, pathQuery);

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Parsed XPath text query '%s' to '%s'", xpathText, query));
        }
        return query;
    }

    /**
     * Rejects only when forceXPathLimitation is set; otherwise the same message is logged as a
     * warning and conversion continues unchanged.
     */
    private void checkXPathForMathematicalOperators(MxPathQuery query) {
        String message = "Mathematical operators are not allowed in Limited XPath queries. Query: " + query;
        if (query.pathExpr().containsMathExpr()) {
            if (forceXPathLimitation) {
                throw new LimitedXPathViolationException(message);
            }
            logger.warn(message);
        }
    }

    /**
     * Whether an aggregate function is defined decides the shape of the query. With one, the
     * selected column is wrapped in an aggregate; without one, the plain location path is
     * selected. Both routes end in the three-argument handleQueryLocationPath.
     */
    void handleQueryExpression(SelectQuery query, MxPathQuery pathQuery) {
        if (pathQuery.aggregateFunction().isDefined()) { // function call
            handleQueryFunctionCall(query, pathQuery);
        } else { // location path
            handleQueryLocationPath(query, pathQuery);
        }
    }

    private void handleQueryFunctionCall(SelectQuery query, MxPathQuery pathQuery) {
        handleQueryLocationPath(query, pathQuery, pathQuery.aggregateFunction());
    }

    /**
     * Builds a select * query filtered on the ID column from a literal holding space-separated
     * IDs. Example: a literal whose text between its first and last character is "12 34" yields ID
     * IN ('12','34'), while "12" alone yields ID = '12'. Any non-literal argument throws.
     */
    private void handleQueryIdFunctionCall(SelectQuery query, Expr expr) {
        if (!(expr instanceof LiteralExpr)) { //unknown type
            throw new RuntimeException("Unknown id function parameter: " + expr.getClass());
        }
        LiteralExpr literal = (LiteralExpr)expr;

        String value = String.valueOf(literal.value());
        // Drops the first and last character of the literal text before splitting on single
        // spaces. An empty remainder still splits into one element, so it takes the EQUAL branch.
        value = value.substring(1, value.length() - 1);
        String[] ids = value.split(" ");
        boolean singleID = ids.length <= 1;

        SelectorLocation selectLocation = new SelectorLocation("*");
        SelectColumns selectColumns = new SelectColumns();
        selectColumns.addColumns(selectLocation);
        FromLocation fromLocation = new FromLocation("?");
        FromClause from = new FromClause();
        from.addElements(fromLocation);
        query.setSelectColumns(selectColumns);
        query.setFrom(from);

        WhereClause where = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        WhereTerm whereTerm = new WhereTerm(
                singleID ?
                        WhereTerm.WhereTermOperatorType.EQUAL :
                        WhereTerm.WhereTermOperatorType.IN
        );
        whereTerm.setLeftElementField(new SelectorLocation(ID_COLUMN_NAME));
        if (singleID) {
            whereTerm.setRightElementField(new ValueString(value));
        }
        else {
            ValueSequence queryValues = new ValueSequence();
            for (String id : ids) {
                queryValues.addValue(new ValueString(id));
            }
            whereTerm.setRightElementField(queryValues);
        }

        where.addItem(whereTerm);
        query.setWhere(where);
    }

    private void handleQueryLocationPath(SelectQuery query, MxPathQuery pathQuery) {
        handleQueryLocationPath(query, pathQuery, Option.<AggregateFunction>empty());
    }

    /**
     * Flattens the main path, picks the entity to select from and the selected attribute, and
     * builds select and from. It then converts all predicates against that entity.
     */
    private void handleQueryLocationPath(
            SelectQuery query, MxPathQuery pathQuery, Option<AggregateFunction> aggregateFunction) {
        // add PathExpressions to the List
        List<PathExpr> expressions = new ArrayList<PathExpr>();
        addSubpathExpressions(expressions, pathQuery.pathExpr());

        int size = expressions.size();
        // Steps are told apart by parity: an odd count ends on an entity and an even count ends on
        // an attribute. Example: [Order, Order_Customer, Customer] has size 3, so
        // lastPredicateIndex is 2 and Customer is selected with *. Appending Name gives size 4,
        // lastPredicateIndex 2 and target Name.
        boolean lastWithId = size % 2 == 0;
        int lastPredicateIndex = lastWithId ? size - 2 : size - 1;

        String targetAttribute;
        if (lastWithId) {
            targetAttribute = expressions.get(lastPredicateIndex + 1).identifier();
        } else {
            // Without an explicit attribute, an aggregate is applied to the ID column and a plain
            // query selects *; setMainQueryPart marks both of these aggregate cases distinct.
            targetAttribute = aggregateFunction.isDefined() ?
                    ID_COLUMN_NAME :
                    "*";
        }

        String tableName = expressions.get(lastPredicateIndex).identifier();
        // Null when the entity name was not yet in fromNames, in which case the bare name serves
        // as the alias; otherwise a generated x-prefixed alias.
        String alias = getNewAlias(tableName, true);

        setMainQueryPart(query, tableName, alias, targetAttribute, aggregateFunction);

        // With a null alias, TableInfo falls back on the table name, so predicates refer to the
        // entity by its bare name.
        TableInfo tableInfo = alias == null ?
                new TableInfo(tableName) :
                new TableInfo(tableName, alias);

        // Predicates are converted against the main entity, under its generated alias when its
        // name was already in fromNames.
        handlePredicates(
                query, expressions, lastPredicateIndex, tableInfo, aggregateFunction.isDefined());
    }

    /**
     * Appends the step and then, recursively, each subpath step, giving the path in order from
     * first to last step.
     */
    private void addSubpathExpressions(List<PathExpr> xpathPredicates, PathExpr facts) {
        xpathPredicates.add(facts);

        if (facts.subpath().isDefined()) {
            addSubpathExpressions(xpathPredicates, facts.subpath().get());
        }
    }

    /**
     * Selects tableAlias/target, or tableName/target when no alias was needed, and sets a
     * single-entry FROM with the same name and alias. With an aggregate, the column is wrapped and
     * given an alias made of x, the next counter value and the function name.
     */
    private void setMainQueryPart(
            SelectQuery query, String tableName, String tableAlias, String targetAttribute,
            Option<AggregateFunction> aggregateFunction)
    {
        SelectColumn selectColumn;
        if (tableAlias == null) {
            selectColumn = new SelectorLocation(tableName + "/" + targetAttribute);
        }
        else {
            selectColumn = new SelectorLocation(tableAlias + "/" + targetAttribute);
        }

        if (aggregateFunction.isDefined()) {
            AggregateExpr aggregateExpr = new AggregateExpr(aggregateFunction.get(), selectColumn);
            selectColumn = aggregateExpr;

            // Aggregates over the whole object (* or the ID column) are marked distinct and have
            // setAccessToAll applied; aggregates over a named attribute are left as they are.
            if ("*".equals(targetAttribute) || ID_COLUMN_NAME.equalsIgnoreCase(targetAttribute)) {
                aggregateExpr.setDistinctAggregate(true);
                aggregateExpr.setAccessToAll();
            }

            String functionName = aggregateFunction.get().name();
            String alias = getNewAlias(functionName, false);
            selectColumn.setAlias(alias);
        }

        SelectColumns selectColumns = new SelectColumns(selectColumn);
        FromLocation fromLocation = new FromLocation(tableName, tableAlias);
        FromClause from = new FromClause();
        from.addElements(fromLocation);
        query.setSelectColumns(selectColumns);
        query.setFrom(from);
    }

    private void handlePredicates(
            SelectQuery query, List<PathExpr> expressions, int lastPredicateIndex, TableInfo lastTableInfo,
            boolean withAggregateFunction) {
        SelectQuery whereQuery;
        TableInfo tableInfo;
        // When some step has a predicate reaching through further steps, all predicates go into a
        // subquery on the same entity under a new alias. The outer query only gets alias.ID IN
        // (subquery), and every join added for the predicates stays inside that subquery, leaving
        // the outer FROM as the single entity.
        if (!withAggregateFunction &&
                !parseQueryAsConstraintQuery &&
                havePredicatesMoreSteps(expressions)) {
            String newAlias = getNewAlias(lastTableInfo.getTableAlias(), false);
            whereQuery = addSubquery(query, lastTableInfo, newAlias);
            tableInfo = new TableInfo(lastTableInfo.getTableName(), newAlias);
        } else {
            whereQuery = query;
            tableInfo = lastTableInfo;
        }

        // prevStep marks the step the current tableInfo stands for. A join is only added on
        // reaching a step with usable predicates, or the first step, so steps without predicates
        // in between are folded into one joined path.
        int prevStep = lastPredicateIndex;
        for (int i = lastPredicateIndex; i >= 0; i--) {
            PathExpr currentStep = expressions.get(i);
            boolean haveSimplePredicates = !hasReversedPredicate(currentStep);
            List<Expr> predicates = currentStep.getExpressions();

            // Steps marked only with a reversed() predicate do not stop the walk; they are merged
            // into the next join path instead.
            if (i == 0 || (predicates.size() > 0 && haveSimplePredicates)) {
                if (i != prevStep) {
                    tableInfo = addJoinFromNameSteps(whereQuery, tableInfo, expressions, prevStep - 1, i);
                    prevStep = i;
                }
            }

            SelectQuery predicateQuery;
            TableInfo predicateTableInfo;
            // With an aggregate, a step whose predicates reach through more steps gets its own ID
            // IN subquery on the outer query, and only that step's predicates are evaluated inside
            // it.
            if (withAggregateFunction && PathExprUtil.havePredicatesMoreSteps(currentStep)) {
                String newAlias = getNewAlias(tableInfo.getTableAlias(), false);
                predicateQuery = addSubquery(query, tableInfo, newAlias);
                predicateTableInfo = new TableInfo(tableInfo.getTableName(), newAlias);
            }
            else {
                predicateQuery = whereQuery;
                predicateTableInfo = tableInfo;
            }

            // Reversed-marker steps are skipped here, because Function.parse has no entry for
            // reversed and would throw on it.
            if (!haveSimplePredicates) {
                continue;
            }
            for (Expr predicateExpr : predicates) {
                // handle predicates for every predicate expression
                handlePredicate(predicateQuery, predicateTableInfo, predicateExpr, null);
            }
        }
    }

    /**
     * Adds "outer.ID IN (select new.ID from the same entity)" to the where clause of query.
     * The inner query is returned so callers can add joins and predicates to it.
     */
    private SelectQuery addSubquery(SelectQuery query, TableInfo lastTableInfo, String newAlias) {
        SelectorLocation selectLocation = new SelectorLocation(newAlias + ".ID");
        SelectorLocation whereLeftElementField = new SelectorLocation(lastTableInfo.getTableAlias() + ".ID");

        SelectQuery subquery = new SelectQuery();
        subquery.setSelectColumns(new SelectColumns(selectLocation));
        FromLocation fromLocation = new FromLocation(lastTableInfo.getTableName(), newAlias);
        subquery.setFrom(new FromClause(fromLocation));
        WhereTerm subqueryWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        subqueryWhereTerm.setLeftElementField(whereLeftElementField);
        subqueryWhereTerm.setRightElementField(new SubQuery(subquery));
        subqueryWhereTerm.setConstraintsQueryTerm(true);

        addToWhereClause(query, subqueryWhereTerm);

        return subquery;
    }

    /**
     * Adds an inner join whose location is a slash path from lastTableInfo's alias through steps
     * firstPredicateIndex to lastPredicateIndex, and returns the table at the far end. The walk
     * goes forwards when first < last and backwards otherwise. Example forwards: alias Order and
     * steps [Order_Customer, Customer] at 0..1 give Order/Order_Customer/Customer.
     */
    private TableInfo addJoinFromNameSteps(
            SelectQuery query, TableInfo lastTableInfo, List<PathExpr> expressions, int firstPredicateIndex,
            int lastPredicateIndex) {
        String joinAttributeTableAlias = null;
        String joinAttributeTableName = null;
        StringBuilder tableNameBuilder = new StringBuilder();
        boolean byReference = firstPredicateIndex < lastPredicateIndex;
        int step = byReference ? 1 : -1;
        int begin = firstPredicateIndex;
        int end = lastPredicateIndex + step;
        boolean joinTypeSet = false;
        tableNameBuilder.append(lastTableInfo.getTableAlias());
        for (int i = begin; i != end; i += step) {
            tableNameBuilder.append('/');

            PathExpr currentStep = expressions.get(i);
            boolean isNameStep = ((i - begin) & 0x1) == 0;
            // An @ goes before steps at even offsets from begin when the walk direction and the
            // reversed() marker disagree: a plain step walked backwards, or a reversed step walked
            // forwards. Example: walking back from Customer over a plain Order_Customer yields
            // Customer/@Order_Customer.
            boolean isReference = hasReversedPredicate(currentStep) == byReference;

            if (isNameStep && isReference) {
                tableNameBuilder.append('@');
            }
            String identifier = currentStep.identifier();
            tableNameBuilder.append(identifier);

            // Only the final step of the walk gets an alias and becomes the returned table.
            // getNewAlias returns null for a name not used before, and TableInfo then falls back
            // to the bare name.
            if (i == (end - step)) {
                joinAttributeTableAlias = getNewAlias(identifier, true);
                joinAttributeTableName = identifier;
                joinTypeSet = true;
            }
        }

        // Fallback for a walk without steps: the join keeps the incoming alias.
        if (!joinTypeSet) {
            joinAttributeTableAlias = lastTableInfo.getTableAlias();
        }

        FromLocation fromLocation = new FromLocation(tableNameBuilder.toString(), joinAttributeTableAlias);
        JoinClauseElement table = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
        table.setFromLocation(fromLocation);
        addJoin(query, table);
        return new TableInfo(joinAttributeTableName, joinAttributeTableAlias);
    }

    /**
     * With returnInfo null, the term goes into the query's own where clause, which is created as
     * AND if missing. Otherwise it is collected in returnInfo.whereClause, which the caller
     * resolving a nested path attaches later. Joins needed by the predicate still go to query
     * either way.
     */
    private void handlePredicate(
            SelectQuery query, TableInfo lastTableInfo, Expr predicateExpr, PredicateLocationPathReturnInfo returnInfo) {
        WhereClause whereClause;
        if (returnInfo == null) {
            whereClause = query.getWhere();

            if (whereClause == null) {
                whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                query.setWhere(whereClause);
            }
        }
        else {
            whereClause = returnInfo.whereClause;
            if (whereClause == null) {
                whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                returnInfo.whereClause = whereClause;
            }
        }

        WhereClauseItem predicateWhereClause = createPredicateWhereClauseItem(query, lastTableInfo, predicateExpr, null);
        if (predicateWhereClause != null) {
            whereClause.addItem(predicateWhereClause);
        }
    }

    private WhereTerm createPredicateWhereClauseItemInSubquery(TableInfo lastTableInfo, Expr predicateExpr) {
        return createPredicateWhereClauseItemInSubquery(lastTableInfo, predicateExpr, false);
    }

    /**
     * Wraps a predicate in a correlated subquery: select new.ID from the same entity where new.ID
     * = outer.ID and the predicate holds. Example: with outer alias Order and aliasCount 2, the
     * new alias is x3Order and the correlation term is x3Order.ID = Order.ID.
     */
    private WhereTerm createPredicateWhereClauseItemInSubquery(
            TableInfo lastTableInfo, Expr predicateExpr, boolean addNotExistOperator) {
        String newAlias = getNewAlias(lastTableInfo.getTableName(), false);
        SelectorLocation selectLocation = new SelectorLocation(newAlias + ".ID");
        SelectorLocation whereLeftElementField = new SelectorLocation(lastTableInfo.getTableAlias() + ".ID");

        SelectQuery subquery = new SelectQuery();
        subquery.setSelectColumns(new SelectColumns(selectLocation));
        FromLocation fromLocation = new FromLocation(lastTableInfo.getTableName(), newAlias);
        subquery.setFrom(new FromClause(fromLocation));
        WhereClauseItem predicateWhereClause = createPredicateWhereClauseItem(
                subquery, new TableInfo(lastTableInfo.getTableName(), newAlias), predicateExpr, null);
        if (predicateWhereClause != null) {
            addToWhereClause(subquery, predicateWhereClause);
        }

        WhereTerm existsTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, selectLocation, whereLeftElementField);
        if (subquery.getWhere() == null) {
            subquery.setWhere(new WhereClause());
        }
        // The correlation term is inserted at position 0, so it precedes any predicate term
        // already added.
        subquery.getWhere().getItems().add(0, existsTerm);

        // For not(), an EXIST term over the subquery is returned and the caller then flips its
        // deny flag. Otherwise the result is outer.ID IN (subquery).
        if (addNotExistOperator) {
            existsTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EXIST);
        } else {
            existsTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
            existsTerm.setLeftElementField(whereLeftElementField);
            existsTerm.setConstraintsQueryTerm(true);
        }
        existsTerm.setRightElementField(new SubQuery(subquery));

        return existsTerm;
    }

    /**
     * True as soon as any step of the path has a predicate that PathExprUtil reports as reaching
     * through more steps.
     */
    private boolean havePredicatesMoreSteps(List<PathExpr> expressions) {
        for (PathExpr expr : expressions) {
            if (PathExprUtil.havePredicatesMoreSteps(expr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches one predicate expression to its converter. parentLogicalOperation is null at top
     * level and true or false inside or/and trees; only getLogicalExpressionWhereClause reads it.
     * A literal with a null value produces null, and callers skip a null result.
     */
    private WhereClauseItem createPredicateWhereClauseItem(
            SelectQuery query, TableInfo lastTableInfo, Expr predicateExpr, Boolean parentLogicalOperation) {
        WhereClauseItem result;
        if (predicateExpr instanceof FunctionCallExpr) {
            result = getFunctionCallWhereItem(query, lastTableInfo, (FunctionCallExpr) predicateExpr);
        } else if (predicateExpr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) predicateExpr;
            if ("or".equalsIgnoreCase(binaryExpr.operator()) ||
                    "and".equalsIgnoreCase(binaryExpr.operator())) {
                result = getLogicalExpressionWhereClause(query, lastTableInfo, binaryExpr, parentLogicalOperation);
            } else {
                result = getBinaryExprWhereTerm(query, lastTableInfo, binaryExpr);
            }
        } else if (predicateExpr instanceof PathExpr) {
            result = getLocationPathWhereTerm(query, lastTableInfo, (PathExpr) predicateExpr);
        } else if (predicateExpr instanceof LiteralExpr && ((LiteralExpr) predicateExpr).value() == null) {
            // this type of expr can be skipped
            result = null;
        } else {
            throw new RuntimeException("Unknown predicate expression type: " + predicateExpr);
        }
        return result;
    }

    /**
     * Builds a nested where clause with the operator of the and/or expression. For or, a side that
     * reaches through more steps goes into its own correlated subquery. The joins that side needs
     * then stay out of query, where as inner joins they would also restrict rows matched by the
     * other side.
     */
    private WhereClause getLogicalExpressionWhereClause(
            SelectQuery query, TableInfo lastTableInfo, BinaryExpr predicateExpr,
            Boolean parentLogicalOperation) {
        WhereClauseItem leftTerm;
        WhereClauseItem rightTerm;
        Expr lhs = predicateExpr.lhs();
        Expr rhs = predicateExpr.rhs();

        WhereClause.WhereClauseOperatorType operatorType = WhereClause.WhereClauseOperatorType.parse(predicateExpr.operator());
        if (WhereClause.WhereClauseOperatorType.OR.equals(operatorType)) {
            // A parent flag of false, as set inside a left or-branch or in not(), suppresses the
            // subquery, because hasMoreSteps then returns false.
            if (hasMoreSteps(parentLogicalOperation, lhs)) {
                leftTerm = createPredicateWhereClauseItemInSubquery(lastTableInfo, lhs);
            } else {
                leftTerm = createPredicateWhereClauseItem(query, lastTableInfo, lhs, false);
            }

            boolean rhsHasMoreSteps = hasMoreSteps(parentLogicalOperation, rhs);
            // A right side that is itself an or is not wrapped. It recurses with true, so each of
            // its own sides gets the subquery decision separately, and addToWhereClause later
            // flattens a or (b or c) into one or-list.
            if (rhsHasMoreSteps && !isOrExpression(rhs)) {
                rightTerm = createPredicateWhereClauseItemInSubquery(lastTableInfo, rhs);
            } else {
                rightTerm = createPredicateWhereClauseItem(query, lastTableInfo, rhs, rhsHasMoreSteps);
            }
        } else { //and-expressions
            // An and passes the parent's flag down unchanged, so an and inside an or-branch keeps
            // that branch's subquery decision.
            leftTerm = createPredicateWhereClauseItem(query, lastTableInfo, lhs, parentLogicalOperation);
            rightTerm = createPredicateWhereClauseItem(query, lastTableInfo, rhs, parentLogicalOperation);
        }

        // Both sides can vanish, for example null literals or functions that only log a warning.
        // The whole expression is then dropped instead of leaving an empty clause.
        if (leftTerm == null && rightTerm == null) {
            return null;
        } else {
            WhereClause newWhereClause = new WhereClause();
            newWhereClause.setWhereClauseOperatorType(operatorType);
            if (leftTerm != null) {
                addToWhereClause(newWhereClause, leftTerm);
            }
            if (rightTerm != null) {
                addToWhereClause(newWhereClause, rightTerm);
            }
            return newWhereClause;
        }
    }

    /**
     * True only when the expression reaches through more steps and the parent flag is not
     * explicitly false; null and true both allow it.
     */
    private boolean hasMoreSteps(Boolean parentLogicalOperation, Expr predicateExpr) {
        return !(parentLogicalOperation != null && !parentLogicalOperation) &&
                PathExprUtil.hasMoreSteps(predicateExpr);
    }

    private boolean isOrExpression(Expr predicateExpr) {
        if (predicateExpr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) predicateExpr;
            return "or".equalsIgnoreCase(binaryExpr.operator());
        } else {
            return false;
        }
    }

    /**
     * Merges a term into a clause while keeping the tree flat. Denied items are kept whole so
     * their negation stays attached, a one-item clause is unwrapped, and a clause with the same
     * operator has its items spliced in. Example: adding (b or c) to an or clause holding a gives
     * a, b, c; adding it to an and clause nests it.
     */
    private void addToWhereClause(WhereClause whereClause, WhereClauseItem term) {
        if (!(term instanceof WhereClause) || term.mustDeny()) {
            whereClause.addItem(term);
        } else {
            WhereClause termWhereClause = (WhereClause) term;
            // A single item is unwrapped regardless of its operator, since one item reads the same
            // under and or or.
            if (termWhereClause.getItems().size() == 1) {
                whereClause.addItem(termWhereClause.getItems().get(0));
                return;
            }

            if (whereClause.getWhereClauseOperatorType().equals(termWhereClause.getWhereClauseOperatorType())) {
                for (WhereClauseItem item : termWhereClause.getItems()) {
                    whereClause.addItem(item);
                }
            } else {
                whereClause.addItem(term);
            }
        }
    }

    /**
     * Always appends to the query's top-level where clause, creating it with AND when absent, so
     * terms added here are combined with AND alongside everything else there.
     */
    private void addToWhereClause(SelectQuery query, WhereClauseItem whereClauseItem) {
        WhereClause whereClause = query.getWhere();
        if (whereClause == null) {
            whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
            query.setWhere(whereClause);
        }
        whereClause.addItem(whereClauseItem);
    }

    /**
     * Only predicate-level functions are handled here. Length and the date part functions work
     * only inside comparisons through handleExpression, so as a bare predicate they log a warning
     * and yield null. Names unknown to Function.parse throw instead.
     */
    private WhereClauseItem getFunctionCallWhereItem(SelectQuery query, TableInfo lastTableInfo, FunctionCallExpr expr) {
        String functionName = expr.functionName();
        Function function = Function.parse(functionName);
        WhereClauseItem result;
        switch (function) {
            case NOT:
                result = getNotFunctionCallExprWhereClause(query, lastTableInfo, expr);
                break;
            case CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH:
                result = getContainsFunctionCallExprWhereTerm(query, lastTableInfo, expr, function);
                break;
            case TRUE:
                result = getBooleanFunctionCallExprWhereTerm(true);
                break;
            case FALSE:
                result = getBooleanFunctionCallExprWhereTerm(false);
                break;
            default:
                logger.warn("Invalid XPath constraint function: " + functionName);
                result = null;
                break;
        }
        return result;
    }

    /**
     * Maps XPath function names to the cases the converter supports. parse is case-sensitive,
     * accepts both string-length and length for LENGTH, and throws for any other name, including
     * reversed.
     */
    private enum Function {
        NOT, TRUE, FALSE, CONTAINS, STARTS_WITH, ENDS_WITH,
        LENGTH, YEAR_FROM_DATETIME, MONTH_FROM_DATETIME,
        DAY_FROM_DATETIME, HOURS_FROM_DATETIME,
        MINUTES_FROM_DATETIME, SECONDS_FROM_DATETIME,
        QUARTER_FROM_DATETIME, DAY_OF_YEAR_FROM_DATETIME,
        WEEK_FROM_DATETIME, WEEKDAY_FROM_DATETIME;

        public static Function parse(String functionName) {
            if (functionName.equals("not")) {
                return NOT;
            } else if ("true".equals(functionName)) {
                return TRUE;
            } else if ("false".equals(functionName)) {
                return FALSE;
            } else if (functionName.equals("contains")) {
                return CONTAINS;
            } else if (functionName.equals("starts-with")) {
                return STARTS_WITH;
            } else if (functionName.equals("ends-with")) {
                return ENDS_WITH;
            } else if (functionName.equals("string-length") || functionName.equals("length")) {
                return LENGTH;
            } else if ("year-from-dateTime".equals(functionName)) {
                return YEAR_FROM_DATETIME;
            } else if ("month-from-dateTime".equals(functionName)) {
                return MONTH_FROM_DATETIME;
            } else if ("day-from-dateTime".equals(functionName)) {
                return DAY_FROM_DATETIME;
            } else if ("hours-from-dateTime".equals(functionName)) {
                return HOURS_FROM_DATETIME;
            } else if ("minutes-from-dateTime".equals(functionName)) {
                return MINUTES_FROM_DATETIME;
            } else if ("seconds-from-dateTime".equals(functionName)) {
                return SECONDS_FROM_DATETIME;
            } else if ("quarter-from-dateTime".equals(functionName)) {
                return QUARTER_FROM_DATETIME;
            } else if ("day-of-year-from-dateTime".equals(functionName)) {
                return DAY_OF_YEAR_FROM_DATETIME;
            } else if ("week-from-dateTime".equals(functionName)) {
                return WEEK_FROM_DATETIME;
            } else if ("weekday-from-dateTime".equals(functionName)) {
                return WEEKDAY_FROM_DATETIME;
            } else {
                throw new RuntimeException("Unknown predicate function: " + functionName);
            }
        }
    }

    /**
     * Requires exactly one argument. Paths that reach through more steps become an EXIST subquery;
     * other arguments are converted in place with parent flag false, so nested or-branches are not
     * moved into subqueries. The deny flag is toggled rather than set, so not(not(x)) converts
     * back to x.
     */
    private WhereClauseItem getNotFunctionCallExprWhereClause(
            SelectQuery query, TableInfo lastTableInfo, FunctionCallExpr predicateExpr) {
        List<Expr> params = predicateExpr.getParameters();
        if (params.size() != 1) {
            throw new RuntimeException("Invalid size of predicate function parameters: function: not, size: " + params.size());
        }
        Expr expr = params.get(0);
        WhereClauseItem whereClauseItem;
        if (PathExprUtil.hasMoreSteps(expr)) {
            whereClauseItem = createPredicateWhereClauseItemInSubquery(lastTableInfo, expr, true);
        } else {
            whereClauseItem = createPredicateWhereClauseItem(query, lastTableInfo, expr, false);
        }
        if (whereClauseItem instanceof WhereClause) {
            WhereClause whereClause = (WhereClause) whereClauseItem;
            whereClause.setDeny(!whereClause.mustDeny());
        }
        if (whereClauseItem instanceof WhereTerm) {
            WhereTerm whereTerm = (WhereTerm) whereClauseItem;
            whereTerm.setDeny(!whereTerm.mustDeny());
        }
        return whereClauseItem;
    }

    /**
     * <p>
     * contains = "[contains(string1,string2)]"<br/>
     * string1 must be an XPath location path, string2 a literal
     * </p>
     * <p>
     * starts-with = "[starts-with(string1,string2)]"<br/>
     * string1 must be an XPath location path, string2 a literal
     * </p>
     * <p>
     * ends-with = "[ends-with(string1,string2)]"<br/>
     * string1 must be an XPath location path, string2 a literal
     * </p>
     */
    private WhereTerm getContainsFunctionCallExprWhereTerm(
            SelectQuery query, TableInfo lastTableInfo, FunctionCallExpr expr, Function function) {
        List<Expr> params = expr.getParameters();
        if (params.size() != 2) {
            throw new RuntimeException("Invalid size of predicate function parameters: function: " + expr.functionName() + ", size: " + params.size());
        }
        Expr lhs = params.get(0);
        Expr rhs = params.get(1);

        // The first argument must be a path. Predicates along it are collected into
        // returnInfo.whereClause, which is added to the query's top-level where clause before the
        // LIKE term is built.
        if (lhs instanceof PathExpr) {
            PredicateLocationPathReturnInfo returnInfo = handlePredicateLocationPath(query, (PathExpr) lhs, lastTableInfo);
            String lhsLocationPath = returnInfo.predicateString;
            if (returnInfo.whereClause != null) {
                addToWhereClause(query, returnInfo.whereClause);
            }

            if (rhs instanceof LiteralExpr) {
                Object value = ((LiteralExpr) rhs).value();
                // A null literal becomes the empty string, so contains with a null literal turns
                // into LIKE '%%'.
                String rhsStringValue = value == null ? "" : value.toString();
                // XML entities are unescaped first. Backslash is then escaped before % and _, so
                // the backslashes added for those are not doubled. Example: 50%_a becomes 50\%\_a,
                // and contains turns it into %50\%\_a%.
                rhsStringValue = StringUtils.unescapeXml(rhsStringValue)
                        .replace("\\", "\\\\")
                        .replace("%", "\\%")
                        .replace("_", "\\_");

                WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.LIKE);
                term.setLeftElementField(new SelectorLocation(lhsLocationPath));

                ValueString rightElement;
                // starts-with anchors at the start (value%) and ends-with at the end (%value);
                // contains, the only other case that reaches here, uses %value%.
                switch (function) {
                    case STARTS_WITH:
                        rightElement = new ValueString(rhsStringValue + '%');
                        break;
                    case ENDS_WITH:
                        rightElement = new ValueString('%' + rhsStringValue);
                        break;
                    default:
                        rightElement = new ValueString('%' + rhsStringValue + '%');
                        break;
                }
                term.setRightElementField(rightElement);

                return term;
            } else {
                throw new RuntimeException("Unknown predicate function expression type of second parameter: " + rhs);
            }
        } else {
            throw new RuntimeException("Unknown predicate function expression type of first parameter: " + lhs);
        }
    }

    /**
     * Compares a boolean constant with true: true() gives true = true and false() gives false =
     * true, so either can stand wherever a where term can.
     */
    private WhereClauseItem getBooleanFunctionCallExprWhereTerm(boolean _true) {
        return new WhereTerm(
                WhereTerm.WhereTermOperatorType.EQUAL,
                ValueBoolean.getInstance(_true),
                ValueBoolean.getInstanceTrue());
    }

    /**
     * <blockquote><pre>
     * Examples:
     * LENGTH([attAsString] = 10) => [LENGTH(attAsString)] = 10
     * LENGTH(ParentAsoc/Name) = 4 => [LENGTH(ParentAsoc.Name)] = 4
     * </pre></blockquote>
     */
    private ExtendedFunction handleLengthFunctionCallExpr(
            SelectQuery query, TableInfo tableInfo, FunctionCallExpr expr) {
        List<Expr> params = expr.getParameters();
        if (params.size() != 1) {
            throw new RuntimeException("Invalid size of predicate function parameters: function: length, size: " + params.size());
        }
        Expr param = params.get(0);
        // The operand is converted through handleExpression, so a path argument can add joins or
        // where terms to query like any other operand.
        SelectColumn sc = handleExpression(query, tableInfo, param);
        ExtendedFunction extendedFunction = new ExtendedFunction(ExtendedFunction.FunctionType.LENGTH);
        extendedFunction.addItem(sc);
        return extendedFunction;
    }

    /**
     * <blockquote><pre>
     * Examples:
     * year-from-dateTime([createdDate]) = 2006 => [DATEPART(YEAR, createdDate)] = 2006
     * month-from-dateTime(ParentAsoc/changedDate) = 7 => [DATEPART(MONTH, ParentAsoc.changedDate)] = 7
     * </pre></blockquote>
     */
    private ExtendedFunction handleDatePartFunctionCallExpr(
            SelectQuery query, TableInfo tableInfo, Function function, FunctionCallExpr expr) {
        List<Expr> params = expr.getParameters();
        if (params.size() != 1) {
            throw new RuntimeException("Invalid size of predicate function parameters: function: " + expr.functionName() + ", size: " + params.size());
        }
        Expr param = params.get(0);
        SelectColumn sc = handleExpression(query, tableInfo, param);
        // The date part type is added first and the operand second, matching DATEPART(part, value)
        // in the examples above.
        DatePartType datePartType = convertFunctionToDatePartType(function);
        ExtendedFunction extendedFunction = new ExtendedFunction(ExtendedFunction.FunctionType.DATEPART);
        extendedFunction.addItem(datePartType);
        extendedFunction.addItem(sc);
        return extendedFunction;
    }

    /**
     * Covers the ten date part functions; reaching default means a non-date function was routed
     * here.
     */
    private DatePartType convertFunctionToDatePartType(Function function) {
        DatePartType result;
        switch (function) {
            case YEAR_FROM_DATETIME:
                result = DatePartType.YEAR;
                break;
            case MONTH_FROM_DATETIME:
                result = DatePartType.MONTH;
                break;
            case DAY_FROM_DATETIME:
                result = DatePartType.DAY;
                break;
            case HOURS_FROM_DATETIME:
                result = DatePartType.HOUR;
                break;
            case MINUTES_FROM_DATETIME:
                result = DatePartType.MINUTE;
                break;
            case SECONDS_FROM_DATETIME:
                result = DatePartType.SECOND;
                break;
            case QUARTER_FROM_DATETIME:
                result = DatePartType.QUARTER;
                break;
            case DAY_OF_YEAR_FROM_DATETIME:
                result = DatePartType.DAYOFYEAR;
                break;
            case WEEK_FROM_DATETIME:
                result = DatePartType.WEEK;
                break;
            case WEEKDAY_FROM_DATETIME:
                result = DatePartType.WEEKDAY;
                break;
            default:
                throw new DravivoRuntimeException("Unknown date part function: '" + function + "'");
        }
        return result;
    }

    /**
     * Converts a comparison: both operands go through handleExpression and the operator through
     * WhereTermOperatorType.parse. A right operand that is a null value turns the operator into
     * IS, and != additionally sets deny. This also applies to a variable that is not a COMMON
     * parameter, since handleExpression returns a null value for it.
     */
    private WhereTerm getBinaryExprWhereTerm(SelectQuery query, TableInfo lastTableInfo, BinaryExpr expr) {
        WhereTerm whereTerm = new WhereTerm();
        setBinaryExprLeftWhereTerm(query, lastTableInfo, expr.lhs(), whereTerm);
        setBinaryExprRightWhereTerm(query, lastTableInfo, expr.rhs(), whereTerm);
        WhereTerm.WhereTermOperatorType operatorType = WhereTerm.WhereTermOperatorType.parse(expr.operator());
        if (whereTerm.getRightElementField() != null &&
                whereTerm.getRightElementField() instanceof ValueNull) {
            if (WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals(operatorType)) {
                whereTerm.setDeny(true);
            }
            operatorType = WhereTerm.WhereTermOperatorType.IS;
        }
        whereTerm.setWhereTermOperatorType(operatorType);
        return whereTerm;
    }

    /**
     * Both setters throw when handleExpression yields null. That happens for contains,
     * starts-with, ends-with and not used as operands, for arithmetic with such an operand, and
     * for expression types handleExpression does not handle.
     */
    private void setBinaryExprLeftWhereTerm(
            SelectQuery query, TableInfo tableInfo, Expr leftExpr, WhereTerm whereTerm) {
        SelectColumn sc = handleExpression(query, tableInfo, leftExpr);
        if (sc == null) {
            throw new RuntimeException("Unknown left predicate token: " + leftExpr);
        }
        whereTerm.setLeftElementField(sc);
    }

    private void setBinaryExprRightWhereTerm(
            SelectQuery query, TableInfo tableInfo, Expr rightExpr, WhereTerm whereTerm) {
        SelectColumn rsc = handleExpression(query, tableInfo, rightExpr);
        if (rsc == null) {
            throw new RuntimeException("Unknown right predicate token: " + rightExpr);
        }
        whereTerm.setRightElementField(rsc);
    }

    /**
     * Converts one operand into a SelectColumn. Paths may add joins and predicate terms to query
     * as a side effect; a null result means the expression cannot be an operand.
     */
    private SelectColumn handleExpression(
            SelectQuery query, TableInfo lastTableInfo, Expr expr) {
        SelectColumn selectColumn;
        if (expr instanceof PathExpr) {
            PredicateLocationPathReturnInfo returnInfo = handlePredicateLocationPath(query, (PathExpr) expr, lastTableInfo);
            // A nested path whose steps were all consumed by predicates has no location string, so
            // it stands for a null value.
            if (returnInfo.predicateString != null) {
                selectColumn = new SelectorLocation(returnInfo.predicateString);
            } else {
                selectColumn = ValueNull.getInstance();
            }
            if (returnInfo.whereClause != null) {
                addToWhereClause(query, returnInfo.whereClause);
            }
        } else if (expr instanceof LiteralExpr) {
            Object value = ((LiteralExpr) expr).value();
            // Literal types map one to one: String (with XML entities unescaped), Long, Double and
            // BigDecimal. A null literal becomes the null value, and any other type throws.
            if (value instanceof String) {
                selectColumn = new ValueString(StringUtils.unescapeXml(value.toString()));
            } else if (value instanceof Long) {
                selectColumn = new ValueInt((Long) value);
            } else if (value instanceof Double) {
                selectColumn = new ValueFloat((Double) value);
            }
            else if (value instanceof BigDecimal) {
                selectColumn = new ValueDecimal((BigDecimal)value);
            }
            else if (value == null) {
                selectColumn = ValueNull.getInstance();
            } else {
                throw new DravivoRuntimeException("Literal '" + value + "' not supported yet in XPath.");
            }
        } else if (expr instanceof UnaryExpr) {
            // Unary minus is folded into numeric constants in place, so -5 becomes ValueInt -5.
            // Anything else is tagged SUBTRACTION, which getSelectColumnGroup turns into ADDITION
            // when it is the right side of a subtraction.
            selectColumn = handleExpression(query, lastTableInfo, ((UnaryExpr) expr).expr());
            if (selectColumn instanceof ValueInt) {
                ValueInt valueInt = (ValueInt) selectColumn;
                valueInt.setValue(valueInt.getValue() * -1L);
            } else if (selectColumn instanceof ValueFloat) {
                ValueFloat valueFloat = (ValueFloat) selectColumn;
                valueFloat.setValue(valueFloat.getValue() * -1.0);
            }
            else if (selectColumn instanceof ValueDecimal) {
                ValueDecimal valueDecimal = (ValueDecimal) selectColumn;
                valueDecimal.value_$eq(valueDecimal.value().negate());
            }
            else {
                selectColumn.setOperatorType(SelectColumn.OperatorType.SUBTRACTION);
            }
        } else if (expr instanceof FunctionCallExpr) {
            FunctionCallExpr functionCallExpr = (FunctionCallExpr) expr;
            Function function = Function.parse(functionCallExpr.functionName());
            // Only true(), false(), length and the date part functions can be operands. The
            // predicate-only functions give null, which the comparison setters reject.
            switch (function) {
                case TRUE:
                    selectColumn = ValueBoolean.getInstanceTrue();
                    break;
                case FALSE:
                    selectColumn = ValueBoolean.getInstanceFalse();
                    break;
                case LENGTH:
                    selectColumn = handleLengthFunctionCallExpr(query, lastTableInfo, functionCallExpr);
                    break;
                case YEAR_FROM_DATETIME:
                case MONTH_FROM_DATETIME:
                case DAY_FROM_DATETIME:
                case HOURS_FROM_DATETIME:
                case MINUTES_FROM_DATETIME:
                case SECONDS_FROM_DATETIME:
                case QUARTER_FROM_DATETIME:
                case DAY_OF_YEAR_FROM_DATETIME:
                case WEEK_FROM_DATETIME:
                case WEEKDAY_FROM_DATETIME:
                    selectColumn = handleDatePartFunctionCallExpr(query, lastTableInfo, function, functionCallExpr);
                    break;
                case CONTAINS:
                case STARTS_WITH:
                case ENDS_WITH:
                case NOT:
                default:
                    selectColumn = null;
                    break;
            }
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            String operatorToken = binaryExpr.operator();
            SelectColumn.OperatorType operatorType = SelectColumn.OperatorType.parse(operatorToken);
            // XPath spells division and modulo as div and mod, so these two tokens are mapped
            // explicitly after parse, whatever parse returned for them.
            if ("div".equals(operatorToken)) {
                operatorType = SelectColumn.OperatorType.DIVISION;
            } else if ("mod".equals(operatorToken)) {
                operatorType = SelectColumn.OperatorType.MODULO;
            }

            // A null operator type means the token is not arithmetic, so the expression is treated
            // as a comparison and returned as a nested WhereTerm. For arithmetic, a null on either
            // side makes the whole group null.
            if (operatorType != null) {
                SelectColumn lsc = handleExpression(query, lastTableInfo, binaryExpr.lhs());
                SelectColumn rsc = handleExpression(query, lastTableInfo, binaryExpr.rhs());
                selectColumn = lsc != null && rsc != null ?
                        getSelectColumnGroup(operatorType, lsc, rsc) :
                        null;
            } else {
                selectColumn = getBinaryExprWhereTerm(query, lastTableInfo, binaryExpr);
            }
        }
        else if (expr instanceof VariableExpr) {
            VariableExpr variableExpr = (VariableExpr) expr;
            // Only COMMON parameters are inlined, as a ValueUnknown carrying the variable name and
            // its value. Missing parameters and other parameter types turn into a null value,
            // which a comparison then renders as IS.
            ParameterValueInfo parameterValueInfo = parameters.getParameterValueInfo(variableExpr.variableName());
            if (parameterValueInfo != null && parameterValueInfo.getParameterType() == ParameterType.COMMON) {
                selectColumn = new ValueUnknown(variableExpr.variableName()).
                    setParameterValue(parameterValueInfo.getValue());
            }
            else {
                //Unsupported expression => returning null value
                selectColumn = ValueNull.getInstance();
            }
        }
        else {
            selectColumn = null;
        }

        return selectColumn;
    }

    /**
     * The operator is stored on the right element, which is changed in place. Example: in a - (-b)
     * the unary step tagged b with SUBTRACTION, so it is retagged ADDITION and the group reads a +
     * b.
     */
    private SelectColumn getSelectColumnGroup(SelectColumn.OperatorType operatorType, SelectColumn leftElement, SelectColumn rightElement) {
        if (SelectColumn.OperatorType.SUBTRACTION.equals(operatorType) &&
                SelectColumn.OperatorType.SUBTRACTION.equals(rightElement.getOperatorType())) {
            // - (-...) => +
            rightElement.setOperatorType(SelectColumn.OperatorType.ADDITION);
        } else {
            rightElement.setOperatorType(operatorType);
        }

        SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
        selectColumnGroup.add(leftElement);
        selectColumnGroup.add(rightElement);
        return selectColumnGroup;
    }

    /**
     * Turns a bare path predicate into a condition. A path with at most one slash, such as
     * Order/IsPaid, becomes an EQUAL term with only its left side set. A longer path becomes an
     * inner join on that path, so the join itself carries the condition, and no where term is
     * produced unless nested predicates added one.
     */
    private WhereClauseItem getLocationPathWhereTerm(SelectQuery query, TableInfo tableInfo, PathExpr xpathLocationPath) {
        WhereClauseItem whereClauseItem = null;
        PredicateLocationPathReturnInfo returnInfo = handlePredicateLocationPath(query, xpathLocationPath, tableInfo);
        // All steps were consumed by predicates, so the collected where clause, possibly null, is
        // the whole result.
        if (returnInfo.predicateString == null) {
            return returnInfo.whereClause;
        }
        if (StringUtils.countMatches(returnInfo.predicateString, "/") <= 1) {
            WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
            whereTerm.setLeftElementField(new SelectorLocation(returnInfo.predicateString));
            whereClauseItem = whereTerm;
        } else {
            String joinLocation = returnInfo.predicateString;
            FromLocation fromLocation = new FromLocation(joinLocation);
            // The join gets a generated alias from its last step only when no nested predicates
            // were collected.
            if (returnInfo.whereClause == null) {
                fromLocation.setAlias(generateAlias(StringUtils.substringAfterLast(joinLocation, "/")));
            }

            JoinClauseElement joinClause = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
            joinClause.setFromLocation(fromLocation);
            addJoin(query, joinClause);
        }
        if (returnInfo.whereClause != null) {
            WhereClause newWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
            newWhereClause.addItem(whereClauseItem);
            newWhereClause.addItem(returnInfo.whereClause);
            whereClauseItem = newWhereClause;
        }
        return whereClauseItem;
    }

    /**
     * Resolves a predicate path to a location string relative to lastTableInfo. Steps that carry
     * predicates get joins, and their predicates are collected in returnInfo.whereClause. A single
     * step gives alias/step, with @ when reversed, such as Order/Name; a longer path takes the
     * resolved prefix and appends the last step.
     */
    private PredicateLocationPathReturnInfo handlePredicateLocationPath(
            SelectQuery query, PathExpr expr, TableInfo lastTableInfo) {
        PredicateLocationPathReturnInfo returnInfo = new PredicateLocationPathReturnInfo();
        String predicateString;

        List<PathExpr> expressions = new ArrayList<PathExpr>();
        addSubpathExpressions(expressions, expr);
        int size = expressions.size();

        int lastPredicateIndex = size - 2;
        PathExpr lastExpression = expressions.get(size - 1);
        String identifier = lastExpression.identifier();
        if (lastPredicateIndex < 0) { //last
            if (hasReversedPredicate(lastExpression)) {
                identifier = '@' + identifier;
            }
            predicateString = lastTableInfo.getTableAlias() + "/" + identifier;
        } else {
            predicateString = handlePredicateLocationPath(query, lastTableInfo, expressions, lastPredicateIndex, returnInfo);
            if (predicateString != null) {
                if (hasReversedPredicate(lastExpression)) {
                    predicateString += "/@" + identifier;
                }
                else {
                    predicateString += "/" + identifier;
                }
            }
        }
        returnInfo.predicateString = predicateString;
        return returnInfo;
    }

    /**
     * Processes all steps and returns the alias or slash path that the last step should be
     * appended to, or null when nothing is left. Odd indexes with predicates get a join up to
     * them, and those predicates go to returnInfo. Example: Order_Customer/Customer/Name from
     * Order has no predicates and size 3, so the join Order/Order_Customer/Customer is added and
     * Customer (or its alias) is returned.
     */
    private String handlePredicateLocationPath(
            SelectQuery query, TableInfo lastTableInfo, List<PathExpr> expressions, int lastPredicateIndex, PredicateLocationPathReturnInfo returnInfo) {
        TableInfo tableInfo = lastTableInfo;
        int startFactIndex = 0;
        int size = expressions.size();
        int index = -1;
        boolean lastWithId = size % 2 == 0;

        for (PathExpr xpathPredicate : expressions) {
            index++;

            List<Expr> predicateExprs = xpathPredicate.getExpressions();
            if (index % 2 == 0 || predicateExprs.size() <= 0) {
                continue;
            }

            // Joins steps startFactIndex..index into one path and moves startFactIndex past that
            // step, so the next join starts from it.
            if (index != startFactIndex) {
                tableInfo = addJoinFromNameSteps(query, tableInfo, expressions, startFactIndex, index);
                startFactIndex = index + 1;
            }

            for (Expr predicateExpr : predicateExprs) {
                handlePredicate(query, tableInfo, predicateExpr, returnInfo);
            }
        }

        // Remaining steps before the last one are joined only for odd sizes; for even sizes they
        // are written below as a slash path instead.
        if (lastPredicateIndex > startFactIndex && !lastWithId) {
            tableInfo = addJoinFromNameSteps(query, tableInfo, expressions, startFactIndex, lastPredicateIndex);
            startFactIndex = expressions.size();
        }

        // set predicate string
        if (lastWithId) {
            // With even size and at least two unjoined steps, the steps before the last are
            // written as alias/step/... without a join, and TableInfo's alias then returns that
            // whole path. Example: Order_Customer/Customer from Order gives Order/Order_Customer,
            // to which the caller appends /Customer.
            if (size - startFactIndex >= 2) {
                StringBuilder nameBuilder = new StringBuilder();
                nameBuilder.append(tableInfo.getTableAlias());
                for (int i = startFactIndex; i < (size - 1); i++) {
                    PathExpr xpathPredicate = expressions.get(i);
                    nameBuilder.append('/');
                    if (hasReversedPredicate(xpathPredicate)) {
                        nameBuilder.append("@");
                    }
                    nameBuilder.append(xpathPredicate.identifier());
                }
                tableInfo = new TableInfo(nameBuilder.toString());
            } else if (size == startFactIndex) {
                tableInfo = null;
            }
        }

        return tableInfo != null ? tableInfo.getTableAlias() : null;
    }

    /**
     * A step is a reversed marker only when its single predicate is a call named reversed; further
     * predicates alongside it make it an ordinary step.
     */
    private boolean hasReversedPredicate(PathExpr expr) {
        List<Expr> predicateExprs = expr.getExpressions();
        if (predicateExprs.size() == 1) {
            Expr predicateExpr = predicateExprs.get(0);
            if (predicateExpr instanceof FunctionCallExpr
                    && "reversed".equals(((FunctionCallExpr) predicateExpr).functionName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With addToFrom, a name not yet used is registered and null is returned, meaning the bare
     * name serves as the alias. Otherwise x-prefixed candidates are generated until one is unused,
     * and that one is registered. Example: with fromNames {Order} and aliasCount 0,
     * getNewAlias(Order, true) tries x1Order, while getNewAlias(Customer, true) adds Customer and
     * yields null.
     */
    private String getNewAlias(String name, boolean addToFrom) {
        String alias;
        if (addToFrom && !fromNames.contains(name)) {
            fromNames.add(name);
            alias = null;
        } else {
            alias = generateAlias(name);
            while (fromNames.contains(alias)) {
                alias = generateAlias(name);
            }
            fromNames.add(alias);
        }
        return alias;
    }

    /**
     * Builds x, the next counter value and the name, then applies NameUtil.shortenName with
     * MAX_ALIAS_LENGTH. It does not check or update fromNames itself.
     */
    private String generateAlias(String alias) {
        aliasCount++;
        alias = "x" + aliasCount + alias;
        return NameUtil.shortenName(alias, MAX_ALIAS_LENGTH);
    }

    /**
     * Creates the query's join clause on first use; joins are appended in the order they are
     * added.
     */
    private void addJoin(SelectQuery query, JoinClauseElement joinElement) {
        JoinClause join = query.getJoin();
        if (join == null) {
            join = new JoinClause();
            query.setJoin(join);
        }
        join.addElements(joinElement);
    }

    /**
     * Result of resolving a predicate path: the location string the caller appends to or uses, and
     * any where clause built from predicates met along the path.
     */
    private class PredicateLocationPathReturnInfo {
        String predicateString;
        WhereClause whereClause;
    }

    /**
     * Entity name plus an optional alias. getTableAlias falls back to the name, which is how a
     * null alias from getNewAlias comes to mean the bare name. The one-argument form is also used
     * to carry a whole slash path as the name.
     */
    private class TableInfo {
        String tableName;
        String tableAlias;

        public TableInfo(String tableName) {
            this.tableName = tableName;
        }

        public TableInfo(String tableName, String queryAlias) {
            this.tableName = tableName;
            this.tableAlias = queryAlias;
        }

        public String getTableName() {
            return tableName;
        }

        public String getTableAlias() {
            return tableAlias == null ? tableName : tableAlias;
        }
    }

    private final String getXPathText() {
        return xpathText;
    }
}
