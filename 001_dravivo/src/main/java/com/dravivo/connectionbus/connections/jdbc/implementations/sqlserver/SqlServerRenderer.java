/*
 * Translates the connection bus's object query model into SQL Server SQL on top of the shared
 * OqlRenderer. A plain non-union query takes one of three paths: a COUNT over a single table
 * becomes a row-count lookup in sys.partitions, a query with an offset is wrapped in ROW_NUMBER
 * derived tables, and any other query uses TOP for its limit. The ROW_NUMBER path has two halves:
 * renderPrePart writes the outer select list and the OVER ordering by column aliases, and the
 * inner select renders each column with the alias that ordering refers to. Union queries reuse the
 * same pre and post parts around the already rendered union body. The remaining overrides adapt
 * booleans, CASE, date parts, time zones, sequences and aggregates to T-SQL.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import scala.Option;

/**
 * Renderer for the SQL Server dialect.
 */
public class SqlServerRenderer extends OqlRenderer {

    /**
     * Name of the database function that wraps a date expression when the static CLR flag is set;
     * it is rendered as [dbo].[mx_toLocalDateTime](expr, 'zone').
     */
    static final String TO_LOCAL_DATE_TIME_FUNCTION_NAME = "mx_toLocalDateTime";
  /**
   * Static, so setHasClrDateTimeFunction changes the output of every renderer instance at once.
   */
  private static boolean hasClrDateTimeFunction;
    /**
     * Prefix for generated column aliases; the counter value is appended, for example
     * __mx_autogen_0.
     */
    static final String AUTOGEN_ALIAS_PREFIX = "__mx_autogen_";

    /**
     * Per-instance counter that is never reset, so each generated alias rendered by this instance
     * has a different number, even across separate queries.
     */
    private AtomicInteger aliasCounter = new AtomicInteger(0);

    /**
     * Identifiers are delimited with square brackets, and string concatenation is rendered with
     * '+', which is the T-SQL concatenation operator.
     */
    public SqlServerRenderer(SqlServerDataStoreConfigurator sqlserverDataStoreConfigurator) {
        super('[', ']', sqlserverDataStoreConfigurator.getMapper());
        setStringOperatorType("+");
    }

    @Override
    public void renderNonUnionQuery(QueryStringBuilder sb, SelectQuery topQuery)	throws InvalidQueryException {

        // A plain 'SELECT COUNT(*) FROM <table>' is rewritten to 'SELECT SUM(rows) FROM sys.partitions ...'.
         boolean handled = handleCount(sb, topQuery);

        if (!handled) {
            // Only a positive offset needs ROW_NUMBER; a limit without an offset is handled by TOP
            // in the branch below.
            if (topQuery.getOffset() > 0) {
            // Offsets are rendered through ROW_NUMBER sub queries.
            render(sb, topQuery);
            } else {
            OrderByTerms sortedBy = topQuery.getOrderByTerms();
            // Arguments: sort only when ORDER BY terms exist, no alias-based select list, and emit
            // TOP for the limit.
            render(sb, topQuery, sortedBy != null && sortedBy.size() > 0, false, true);
            }
        }

    }

    /**
     * Returns true only after it has written the complete query into sb; on false nothing has been
     * appended. Every disqualifying shape returns early: more than one column, paging, joins,
     * grouping or a WHERE clause.
     */
    private boolean handleCount(final QueryStringBuilder sb, SelectQuery query) {
        //First detect count
        if (query.getSelectColumns().size() != 1
                || query.getOffset() > 0
                || query.getLimit() > 0
                || query.getJoin() != null
                || query.getGroupColumns() != null
                || query.getWhere() != null) {
            return false;
        }

        SelectColumn column = query.getSelectColumns().get(0);
        if (!(column instanceof AggregateExpr)) {
            return false;
        }

        AggregateExpr expr = (AggregateExpr)column;

        // Rejects aggregates other than COUNT and counts over anything but a plain selector, such
        // as an expression.
        if (!(expr.getExpr() instanceof SelectorLocation)
                || !AggregateFunction.COUNT.equals(expr.getAggregateFunction())) {
            //Only count aggregates over a selector are handled
            return false;
        }
        //If we have distinct count(true) and we are selecting Id(that is a primary key)
        //we can handle like  a simple count(*).
        if (!(expr.getExpr() instanceof SelectorLocation)
            || (expr.mustDistinctAggregate()
                && !ConnectionBusConstants.ID.equalsIgnoreCase(((SelectorLocation)expr.getExpr()).getLastElement()))) {
            return false;
        }

        // The source must be exactly one FromLocation, because the rewrite looks up a single table
        // by its name.
        FromClause from = query.getFrom();
        if (!(from.getElements().size() == 1)) {
            return false;
        }

        FromClauseElement element = from.getElements().get(0);
        if (!(element instanceof FromLocation)) {
            return false;
        }

        // here all checks are passed.

        sb.append("SELECT SUM(rows) [").append(AUTOGEN_ALIAS_PREFIX).append(aliasCounter.getAndIncrement())
            .append("]")
            .append(System.lineSeparator());
        sb.append("FROM sys.partitions ")
            .append(System.lineSeparator());
        sb.append("WHERE index_id < 2 ")
            .append(System.lineSeparator());
        sb.append("AND object_id = OBJECT_ID('");
        // The FromLocation name is written inside the OBJECT_ID string literal exactly as returned
        // by getName.
        sb.append(((FromLocation)element).getName());
        // Grouping by object_id collapses all partitions of the table into one result row.
        sb.append("') GROUP BY object_id ");
        return true;
    }

    /**
     * sorted appends ORDER BY at the end; use2005OrderByClause renders every column followed by
     * the alias used by the ROW_NUMBER wrapper; renderTopKeyword emits TOP (limit). Clause order
     * is fixed by T-SQL: FROM, table hint, joins, WHERE, GROUP BY, HAVING, ORDER BY.
     */
    private void render(QueryStringBuilder sb, SelectQuery topQuery, boolean sorted, boolean use2005OrderByClause,
        boolean renderTopKeyword ) throws InvalidQueryException {
        renderSelect(sb, topQuery.isDistinct());
        // Example: a limit of 20 renders SELECT TOP (20) followed by the column list.
        if (renderTopKeyword && topQuery.getLimit() > 0) {
            sb.append("TOP (").append(topQuery.getLimit()).append(") ");
        }

        if (use2005OrderByClause) {
            renderSelectColumns2005OrderBy(sb, topQuery.getSelectColumns());
        } else {
            renderSelectColumns(sb, topQuery.getSelectColumns());
        }

        // When using SELECT DISTINCT, the columns supplied in the ORDER BY clause must appear in the select list
        // so we have to manually collect such columns and render them

        if (use2005OrderByClause || (topQuery.isDistinct() && renderTopKeyword)) {
            SelectColumns columnsToAdd = null;
            OrderByTerms orderBy = topQuery.getOrderByTerms();
            if (orderBy != null && orderBy.size() > 0) {
                SelectColumns selectColumns = topQuery.getSelectColumns();
                for (OrderByTerm o : topQuery.getOrderByTerms()) {
                    SelectColumn termX = o.getField();

                    // Terms already in the select list are skipped, so a column is never listed
                    // twice.
                    if (!selectColumns.contains(termX)) {
                        if (columnsToAdd == null) {
                            columnsToAdd = new SelectColumns();
                        }

                        // Unaliased sub queries get an alias derived from their hash code
                        if (termX instanceof SubQuery && termX.getAlias() == null) {
                            SelectColumn subqueryOrderByExpr = new SubQuery(((SubQuery)termX).getQuery());
                            subqueryOrderByExpr.setOperatorType(termX.getOperatorType());
                            subqueryOrderByExpr.setAlias("o" + termX.hashCode());
                            o.setField(subqueryOrderByExpr);
                            termX = subqueryOrderByExpr;
                        }

                        columnsToAdd.addColumns(termX);
                    }
                }
            }

            if (columnsToAdd != null) {
                // The extra columns continue the already rendered select list after a comma.
                renderComa(sb);
                if (use2005OrderByClause) {
                    renderSelectColumns2005OrderBy(sb, columnsToAdd);
                } else {
                    renderSelectColumns(sb, columnsToAdd);
                }
            }

        }

        renderFromClause(sb, topQuery.getFrom());
        // The lock hint is emitted directly after the FROM clause, where T-SQL expects a table
        // hint, and before any join.
        renderForUpdate(sb, topQuery.getLockType());
        renderJoinClause(sb, topQuery.getJoin());
        renderWhere(sb, topQuery.getWhere());
        // WHERE and HAVING each render a keyword and then their clause; HAVING reuses the WHERE
        // clause renderer.
        renderWhereClause(sb, topQuery.getWhere());
        renderGroupBy(sb, topQuery.getGroupColumns());
        renderGroupByTerms(sb, topQuery.getGroupColumns());
        renderHaving(sb, topQuery.getHaving());
        renderWhereClause(sb, topQuery.getHaving());

        // The ROW_NUMBER path passes false here, because its order is expressed in OVER and an
        // ORDER BY inside a derived table would not sort the outer result.
        if (sorted) {
            renderOrderBy(sb, topQuery.getOrderByTerms());
            renderOrderByTerms(sb, topQuery.getOrderByTerms());
        }

    }

    /**
     * lockType must not be null, since it is dereferenced; only lock types whose
     * skipsLocksIfPossible is true get WITH (UPDLOCK).
     */
    private void renderForUpdate(QueryStringBuilder sb, GetRequest.LockType lockType) {
        if(lockType.skipsLocksIfPossible()){
            sb.append(" WITH (UPDLOCK)");
        }
    }


    /**
     * Produces SELECT * FROM (SELECT <aliases>, ROW_NUMBER() OVER (ORDER BY ...) AS _ROWNUMBER
     * FROM (<inner select>) AS _T1) AS _T2 WHERE <row bounds>. The inner select has no TOP and no
     * ORDER BY, since paging is done entirely by the row number bounds.
     */
    private void render(QueryStringBuilder sb, SelectQuery topQuery)	throws InvalidQueryException {

        renderPrePart(sb, topQuery);
        render(sb, topQuery, false, true, false);
        renderPostPart(sb, topQuery);

    }

    /**
     * Gives an unaliased aggregate a generated alias before rendering; the alias is stored on the
     * column, so a later render of the same column reuses it instead of drawing a new number.
     */
    @Override
    protected void renderSelectColumn(QueryStringBuilder sb, SelectColumn column, boolean renderEnum)
        throws InvalidQueryException {

        if (column instanceof AggregateExpr) {
            if (column.getAlias() == null || column.getAlias().isEmpty()) {
                column.setAlias(AUTOGEN_ALIAS_PREFIX + aliasCounter.getAndIncrement());
            }
        }
        super.renderSelectColumn(sb, column, renderEnum);
    }

    /**
     * Writes the opening half of the ROW_NUMBER wrapper; renderPostPart must be appended after the
     * inner query to close both derived tables.
     */
    private void renderPrePart(QueryStringBuilder sb, SelectQuery topQuery)	throws InvalidQueryException {
        sb.append("SELECT * FROM (");

        renderSelect(sb, false);

        SelectColumns selectColumns = getSelectColumns(topQuery);

        renderSelectColumnsAliases(sb, selectColumns);

        sb.append(", ROW_NUMBER() OVER (");

        OrderByTerms orderBy = topQuery.getOrderByTerms();
        // ROW_NUMBER requires an ORDER BY, so without sort terms the first select column is used:
        // its alias, or else its selector name. Any other unaliased first column cannot be
        // referenced from outside and raises an exception.
        if (orderBy == null || orderBy.size() == 0) {
            orderBy = new OrderByTerms();
            SelectColumn column = selectColumns.get(0);

            SelectorLocation selectorLocation;
            if (column.getAlias() != null) {
                selectorLocation = new SelectorLocation(column.getAlias());
            } else if (column instanceof SelectorLocation) {
                final SelectorLocation orig = (SelectorLocation)column;
                selectorLocation = new SelectorLocation(orig.getName());
            } else {
                throw new ConnectionBusRuntimeException(
                    "Limiting results in SQL Server isn't supported for this type union " + "queries.");
            }

            OrderByTerm orderByTerm = new OrderByTerm(selectorLocation);
            orderBy.addTerm(orderByTerm);
        }

        renderOrderBy(sb, orderBy);
        // Each order term must be named as the inner select exposes it: its alias, a one-part
        // selector by its name, a two-part selector joined with '$' (["a","b"] becomes a$b), and
        // an unaliased sub query as "o" plus its hashCode.
        renderOrderByTerms(sb, (sb1, orderColumn) -> {
            if (orderColumn.getAlias() != null) {
                renderIdentifier(sb1, orderColumn.getAlias());
            } else if (orderColumn instanceof SelectorLocation) {
                SelectorLocation location = (SelectorLocation)orderColumn;

                if (location.size() == 1) {
                    renderIdentifier(sb1, location.get(0));
                } else if (location.size() == 2) {
                    renderIdentifier(sb1, location.get(0) + '$' + location.get(1));
                }

            } else if (orderColumn instanceof SubQuery) {
                // Sub queries are referred to by their hash code alias
                renderIdentifier(sb1, "o" + orderColumn.hashCode());
            } else {
                throw new InvalidQueryException("Unknown type of order by expression: '" + orderColumn + "'");
            }
        } , orderBy, false);

        // The row number column gets the fixed name _ROWNUMBER, which renderPostPart filters on.
        sb.append(") AS _ROWNUMBER ");
        sb.append("FROM (");

    }

    /**
     * Callers reach this only when the offset or the limit is positive, so at least one bound
     * follows WHERE.
     */
    private void renderPostPart(QueryStringBuilder sb, SelectQuery topQuery) {
        sb.append(") AS _T1) AS _T2 WHERE");

        long offset = topQuery.getOffset();
        long limit = topQuery.getLimit();

        // ROW_NUMBER starts at 1, so an offset of 10 skips rows 1 to 10 and keeps _ROWNUMBER >=
        // 11.
        if (topQuery.getOffset() > 0) {
            sb.append(" _ROWNUMBER >= ");
            super.renderExpression(sb, ValueUnknown.getInstanceWithValue(offset + 1));
            if (limit > 0) {
                sb.append(" AND");
            }
        }

        // The upper bound is exclusive: offset 10 and limit 5 give _ROWNUMBER < 16, which keeps
        // rows 11 to 15. A negative offset counts as 0, so limit 5 alone gives _ROWNUMBER < 6.
        if (limit > 0) {
            sb.append(" _ROWNUMBER < ");
            super.renderExpression(sb, ValueUnknown.getInstanceWithValue(((offset < 0) ? 0 : offset) + 1 + limit));
        }
    }

    /**
     * Same comma-separated loop as renderSelectColumnsAliases, but each entry is the full
     * expression plus alias rather than the alias alone.
     */
    private void renderSelectColumns2005OrderBy(QueryStringBuilder sb, SelectColumns selectColumns) throws InvalidQueryException {
        if (selectColumns != null) {
            for (int i = 0; i < selectColumns.size(); ++i) {
                SelectColumn column = selectColumns.get(i);
                if (i > 0) {
                    renderComa(sb);
                }
                renderSelectColumn2005OrderBy(sb, column);
            }
        }
    }

    /**
     * Renders expression and alias: an explicit alias wins, a two-part selector gets the a$b
     * alias, and a one-part selector keeps its own column name. These names are exactly what
     * renderPrePart and renderSelectColumnAlias refer to.
     */
    private void renderSelectColumn2005OrderBy(QueryStringBuilder sb, SelectColumn column) throws InvalidQueryException {
        renderExpression(sb, column);

        if (column.getAlias() != null) {
            sb.append(' ');
            renderIdentifier(sb, column.getAlias());
        } else if (column instanceof SelectorLocation) {
            SelectorLocation location = (SelectorLocation) column;

            if (location.size() == 2) {
                sb.append(" ");
                renderIdentifier(sb, location.get(0) + '$' + location.get(1));
            }
        }
    }

    private void renderSelectColumnsAliases(QueryStringBuilder sb, SelectColumns selectColumns) {
        if (selectColumns != null) {
            for (int i = 0; i < selectColumns.size(); ++i) {
                SelectColumn column = selectColumns.get(i);
                if (i > 0) {
                    renderComa(sb);
                }
                renderSelectColumnAlias(sb, column);
            }
        }

    }

    /**
     * Outer select entries are names only, so a column without an alias that is not a selector
     * cannot be referenced and raises an exception.
     */
    private void renderSelectColumnAlias(QueryStringBuilder sb, SelectColumn column) {
        if (column.getAlias() != null) {
            renderIdentifier(sb, column.getAlias());
        } else if (column instanceof SelectorLocation) {
            SelectorLocation location = (SelectorLocation) column;

            if (location.size() == 1) {
                renderIdentifier(sb, location.get(0));
            } else if (location.size() == 2) {
                renderIdentifier(sb, location.get(0) + '$' + location.get(1));
            }
        } else {
            throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an "
                + "aggregate or another function. Specify an alias for this select column.");
        }
    }

    /**
     * For a union without its own select columns, the names come from the left-most member query,
     * just as a SQL union takes its column names from its first query.
     */
    private SelectColumns getSelectColumns(SelectQuery query) {
        SelectColumns res = query.getSelectColumns();
        // In case of union the select columns should be calculated from union queries
        if (res == null && query.isUnion()) {
            List<SelectQuery> selectQueries = query.getSelectQueries();
            if (selectQueries != null && selectQueries.size() > 0) {
                // Use left-most select query to calculate select columns
                res = selectQueries.get(0).getSelectColumns();
            }
        }
        return res;
    }

    /**
     * sb already holds the rendered union body. With paging, the ROW_NUMBER opening is rendered
     * into a separate builder and prepended, then the closing part is appended; without paging,
     * only the ORDER BY is appended, if there is one.
     */
    @Override
    public void renderUnionMainPart(QueryStringBuilder sb, SelectQuery query) throws InvalidQueryException {
        OrderByTerms orderBy = query.getOrderByTerms();
        if (orderBy != null && orderBy.size() > 0) {
            // When paging, the ORDER BY is expressed only inside OVER in the prepended part and is
            // not appended to the body.
            if (query.getOffset() > 0 || query.getLimit() > 0) {
                QueryStringBuilder helper = new QueryStringBuilder();
                renderPrePart(helper, query);
                sb.prepend(helper);
                renderPostPart(sb, query);
            } else {
                renderOrderBy(sb, query.getOrderByTerms());
                renderOrderByTerms(sb, query.getOrderByTerms());
            }
        } else {
            if (query.getOffset() > 0 || query.getLimit() > 0) {
                QueryStringBuilder helper = new QueryStringBuilder();
                renderPrePart(helper, query);
                sb.prepend(helper);
                renderPostPart(sb, query);
            }
        }
    }

    @Override
    public void renderUnionQueryPart(QueryStringBuilder sb, SelectQuery selectQuery) throws InvalidQueryException {
        // Each member goes through renderNonUnionQuery, including the count rewrite and paging,
        // and is wrapped as its own derived table.
        sb.append("SELECT * FROM (");
        renderNonUnionQuery(sb, selectQuery);
        sb.append(") AS U1");
    }

    @Override
    protected void renderExtendedFunction(QueryStringBuilder builder, ExtendedFunction extendedFunction)
        throws InvalidQueryException {
        // builder.clear() discards everything rendered so far, so the result is a batch that only
        // fetches the next value. The first argument must be a ValueString, because it is cast
        // directly, and its value is written into the N'...' literal passed to
        // usp_nextsequencevalue.
        if ("nextvalue".equals(extendedFunction.getFunctionName())) {
            builder.clear();
            builder.append("DECLARE @NewSeqVal bigint;");
            builder.append("EXECUTE @NewSeqVal = usp_nextsequencevalue @SeqName=N'");
            builder.append(((ValueString)extendedFunction.getSelectColumnsIterator().next()).getValue());
            builder.append("';");
            builder.append("SELECT @NewSeqVal;");
        } else {
            super.renderExtendedFunction(builder, extendedFunction);
        }
    }

  @Override
  protected void renderSelectColumnGroupExpression(QueryStringBuilder sb, SelectColumn column, boolean renderEnum, boolean forcePrimitiveReturnType){
    // A bitwise AND or OR column is wrapped in a CAST to the LONG data type that keeps the
    // column's operator type, so the base class renders the operation around the cast expression.
    if(SelectColumn.OperatorType.BITAND.equals(column.getOperatorType()) || SelectColumn.OperatorType.BITOR.equals(column.getOperatorType())){
      ExtendedFunction function = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
      function.addItem(column);
      function.addItem(DataType.LONG);
      function.setOperatorType(column.getOperatorType());
      super.renderSelectColumnGroupExpression(sb, function, renderEnum, forcePrimitiveReturnType);
    } else {
      super.renderSelectColumnGroupExpression(sb, column, renderEnum, forcePrimitiveReturnType);
    }
  }

    private void renderToLocalDateTimeExpression(QueryStringBuilder builder, SelectColumn expr, String timeZoneName)
        throws InvalidQueryException {
        // The zone name must not be null. Only the exact, case-sensitive string "UTC" skips
        // conversion; every other name goes through AT TIME ZONE.
        if (!timeZoneName.equals("UTC") ) {
            timeZoneConversion(builder, expr, timeZoneName);
        } else {
            renderExpression(builder, expr);
        }
    }

    private void legacyTimeZoneConversion(QueryStringBuilder builder, SelectColumn expr, String timeZoneName) throws InvalidQueryException {
        // Without the CLR flag, this renders the plain expression and the zone name is ignored.
        if (hasClrDateTimeFunction) {
            builder.append("[dbo].[").append(TO_LOCAL_DATE_TIME_FUNCTION_NAME).append("](");
        }
        renderExpression(builder, expr);
        if (hasClrDateTimeFunction) {
            renderComa(builder);
            builder.append(" '").append(timeZoneName).append("')");
        }
    }
    /**
     * Delegates to the Scala converter object; an empty Option means no Windows zone name is known
     * for the IANA name.
     */
    private Option<String> ianaToWindowsTimeZoneName(String ianaTimeZone) {
        return SQLServerTimeZoneConverter$.MODULE$.fromIanaToWindowsTimeZone(ianaTimeZone);
    }

    /**
     * The first AT TIME ZONE marks the stored value as UTC and the second converts it to the
     * target Windows zone. The expression has already been appended when an unknown zone raises
     * the exception.
     */
    private void timeZoneConversion(QueryStringBuilder builder, SelectColumn expr, String timeZoneName) throws InvalidQueryException {
        renderExpression(builder, expr);
        Option<String> windowsTimezone = ianaToWindowsTimeZoneName(timeZoneName);
        if (windowsTimezone.isEmpty()) {
            throw new ConnectionBusRuntimeException(timeZoneName + " cannot be converted to the correct Windows time zone name.");
        }
        builder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '");
        builder.append((Object) windowsTimezone.get());
        builder.append("'");
    }

    @Override
    protected void renderDatePartFunction(final QueryStringBuilder builder, final DatePartType datePart, final SelectColumn datePartExpr, final String timeZoneOffset)
        throws InvalidQueryException {
        // Example: MONTH with zone "UTC" renders DATEPART(month, <expr>); despite its parameter
        // name, timeZoneOffset is handled as a zone name.
        String datePartType = getDatePartTypeString(datePart);
        builder.append("DATEPART(");
        builder.append(datePartType);
        builder.append(", ");
        renderToLocalDateTimeExpression(builder, datePartExpr, timeZoneOffset);
        builder.append(')');
    }

    /**
     * Maps each supported date part to its T-SQL keyword; any other constant raises
     * InvalidQueryException.
     */
    private String getDatePartTypeString(DatePartType datePartType) throws InvalidQueryException {
      switch (datePartType) {
        case YEAR: return "year";
        case QUARTER: return "quarter";
        case MONTH: return "month";
        case DAYOFYEAR: return "dayofyear";
        case DAY: return "day";
        case WEEK: return "week";
        case WEEKDAY: return "weekday";
        case HOUR: return "hour";
        case MINUTE: return "minute";
        case SECOND: return "second";
        case MILLISECOND: return "millisecond";
        default:
          throw new InvalidQueryException("Query contains an unknown date part definition: " + datePartType);
      }
    }

    /**
     * Both endpoints are converted with the same zone before DATEDIFF counts boundaries between
     * them in the given unit.
     */
    @Override
    protected void renderDateDiffFunction(final QueryStringBuilder builder, final DatePartType datePart, final SelectColumn startExpr, final SelectColumn endExpr, final String timeZoneOffset)
        throws InvalidQueryException {
        String datePartType = getDatePartTypeString(datePart);
        builder.append("DATEDIFF(");
        builder.append(datePartType);
        builder.append(", ");
        renderToLocalDateTimeExpression(builder, startExpr, timeZoneOffset);
        builder.append(", ");
        renderToLocalDateTimeExpression(builder, endExpr, timeZoneOffset);
        builder.append(')');
    }

    @Override
    protected void renderCaseExpr(QueryStringBuilder builder, CaseExpr caseExpr)	throws InvalidQueryException {
        // CASE with a switch expression is left to the base class; the searched form without one
        // is built here.
        if (caseExpr.getSwitchExpr() != null) {
            super.renderCaseExpr(builder, caseExpr);
        } else {
            builder.append("CASE");
            for (CaseExpr.WhenClause clause : caseExpr.getWhenClauses()) {
                SelectColumn condition = clause.getWhenExpr();
                // A boolean constant renders as 1 or 0, which is not a predicate in a WHEN, so it
                // is turned into an EQUAL comparison with true that keeps the constant's operator
                // type.
                if (condition instanceof ValueBoolean) {
                    // In case of boolean constant in WHEN expr renderer it should be converted to non-const expression
                    // like selected boolean constant' attribute equals to true
                    WhereTerm conditionWhere = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                    conditionWhere.setOperatorType(condition.getOperatorType());
                    conditionWhere.setLeftElementField(condition);
                    conditionWhere.setRightElementField(ValueBoolean.getInstanceTrue());
                    condition = conditionWhere;
                }
                renderExpression(builder.append(" WHEN "), condition);
                renderExpression(builder.append(" THEN "), clause.getThenExpr());
            }
            SelectColumn elseExpr = caseExpr.getElseExpr();
            if (elseExpr != null) {
                renderExpression(builder.append(" ELSE "), elseExpr);
            }
            builder.append(" END");
        }
    }

    @Override
    protected void renderLengthFunctionName(QueryStringBuilder builder) {
        builder.append("LEN");
    }

    @Override
    protected void renderLeftFunction(QueryStringBuilder builder, ExtendedFunction extendedFunction) throws InvalidQueryException {
        // In SQL Server for empty texts LEFT(<empty text>, <count>) function returns empty text.
        // If <count> is greater than length of <text>, it returns the whole <text>.
        builder.append("LEFT(");
        // Takes exactly the first two arguments, text then count; fewer arguments make next()
        // throw.
        ListIterator<SelectColumn> iterator = extendedFunction.getSelectColumnsIterator();
        SelectColumn textExpr = iterator.next();
        SelectColumn countExpr = iterator.next();
        renderExpression(builder, textExpr);
        builder.append(", ");
        renderExpression(builder, countExpr);
        builder.append(')');
    }

    @Override
    protected void renderExpression(QueryStringBuilder builder, ValueBoolean expr) {
        // T-SQL has no boolean literals, so true renders as 1 and false as 0.
        builder.append(expr.getValue() ? 1 : 0);
    }

    @Override
    protected void renderExpression(QueryStringBuilder builder, AggregateExpr expr) throws InvalidQueryException {
        // MIN or MAX over a Boolean is computed on integers, then cast back: CAST(MAX(DISTINCT
        // CAST(x AS <integer type>)) AS <boolean type>). DISTINCT is kept only when the aggregate
        // requires it.
        if (IMetaPrimitive.PrimitiveType.Boolean.equals(expr.getExpr().getPrimitiveType())
            && (AggregateFunction.MIN.equals(expr.getAggregateFunction())
                || AggregateFunction.MAX.equals(expr.getAggregateFunction()) )) {

            builder.append("CAST(");
            builder.append(expr.getAggregateFunction().toString()).append('(');
            if (expr.mustDistinctAggregate()) {
                builder.append("DISTINCT ");
            }

            builder.append("CAST(");
            renderExpression(builder, expr.getExpr());
            builder.append(" AS ");
            renderCastDataType(builder, DataType.INTEGER);
            builder.append(")) AS ");
            renderCastDataType(builder, DataType.BOOLEAN);
            builder.append(')');
        } else {
            super.renderExpression(builder, expr);
        }
    }

    /**
     * Sets the static flag for every instance; there is no synchronization around the write.
     */
    public static void setHasClrDateTimeFunction(boolean hasClrDateTimeFunction) {
        SqlServerRenderer.hasClrDateTimeFunction = hasClrDateTimeFunction;
    }

    @Override
    public List<String> getAllRenderedQueries(List<SQLCommand> commands) {
        List<String> renderedQueries = new ArrayList<>();
        // Each command is followed by a separate "GO" entry, so the list has two entries per
        // command and is empty for an empty input.
        for (SQLCommand sqlCommand : commands) {
            renderedQueries.add(getRenderedQuery(sqlCommand));
            renderedQueries.add("GO");
        }
        return renderedQueries;
    }

    @Override
    public String escapeValue(String value) {
        // Only '[' is changed, by prefixing it with a backslash ("a[b" becomes "a\[b"); all other
        // characters pass through, and a null value throws.
        return value.replace("[", "\\[");
    }

  @Override
  protected boolean renderWhereTermLeftExpression(QueryStringBuilder sql, WhereTerm term) throws InvalidQueryException {
    // A predicate used as an operand is wrapped in CASE WHEN <predicate> THEN 1 ELSE 0 END so it
    // yields a number that can be compared; the base class result is returned unchanged.
    boolean isWhereClauseItem = term.getLeftElementField() instanceof WhereClauseItem;
    if (isWhereClauseItem) {
      sql.append("(CASE WHEN ");
    }

    boolean res = super.renderWhereTermLeftExpression(sql, term);

    if (isWhereClauseItem) {
      sql.append(" THEN 1 ELSE 0 END)");
    }

    return res;
  }

  @Override
  protected void renderWhereTermRightExpression(QueryStringBuilder sql, WhereTerm term) throws InvalidQueryException {
    // The right operand gets the same 1/0 CASE wrapping as the left side, so a predicate on either
    // side of a comparison becomes a number.
    boolean isWhereClauseItem = term.getRightElementField() instanceof WhereClauseItem;
    if (isWhereClauseItem) {
      sql.append("(CASE WHEN ");
    }

    super.renderWhereTermRightExpression(sql, term);

    if (isWhereClauseItem) {
      sql.append(" THEN 1 ELSE 0 END)");
    }
  }

}
