/*
 * Turns OQL select queries into HSQLDB SQL text by overriding hooks of the base OqlRenderer,
 * appending every piece to a shared QueryStringBuilder in the order SQL needs. A plain query goes
 * through renderNonUnionQuery, which writes SELECT through HAVING in renderCleanQuery and then
 * adds ORDER BY, LIMIT and OFFSET. A union renders each part in parentheses through the same
 * method, and renderUnionMainPart adds the outer ordering and paging. The overridden hooks rewrite
 * single constructs: decimal literals, LIKE on non-string attributes, sequence values, bitwise and
 * modulo operators, string casts, and date functions that first convert values to local time with
 * MX_TOLOCALDATETIME.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn.OperatorType;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType;

import java.math.BigDecimal;
import java.util.Optional;

public class HsqldbRenderer extends OqlRenderer {

    /**
     * The date part and date diff renderers call this SQL function as MX_TOLOCALDATETIME(value,
     * 'zone'), with the zone name written in single quotes.
     */
    public static final String TO_LOCAL_DATE_TIME_FUNCTION_NAME = "MX_TOLOCALDATETIME";

    /**
     * Passes a double quote as both the opening and the closing identifier quote, so identifiers
     * render as "name".
     */
    public HsqldbRenderer(Mapper mapper) {
        super('"', '"', mapper);
    }

    @Override
    public void renderNonUnionQuery(
        QueryStringBuilder sqlBuilder, final SelectQuery query
    ) throws InvalidQueryException {
        // This shortcut applies only to a query with no FROM and exactly one select column. If
        // that column is the nextvalue function, the output is CALL NEXT VALUE FOR "seq". The
        // method then returns at once, so no ORDER BY, LIMIT or OFFSET is written.
        if (query.getFrom() == null
            && query.getSelectColumns() != null
            && query.getSelectColumns().size() == 1
        ) {
            SelectColumn column = query.getSelectColumns().get(0);
            if (column instanceof ExtendedFunction &&
                "nextvalue".equals(((ExtendedFunction) column).getFunctionName())) {
                    sqlBuilder.append("CALL ");
                    renderExtendedFunction(sqlBuilder, (ExtendedFunction) column);
                    return;
            }
        }

        // Render the clean query
        renderCleanQuery(query, sqlBuilder);

        // A limit or offset without an order gets ordered by the first select column
        OrderByTerms orderByTerms = query.getOrderByTerms();
        // With a limit or offset but no order terms, a fresh OrderByTerms is built from the first
        // select column. Its alias is used if it has one, otherwise its name if it is a
        // SelectorLocation. For example, LIMIT 10 on a first column aliased x orders by a location
        // named x. A column with neither yields an empty term list.
        if ((query.getLimit() > 0 || query.getOffset() > 0) && (orderByTerms == null || orderByTerms.size() == 0)) {
            SelectColumns selectColumns = query.getSelectColumns();
            if (selectColumns != null && selectColumns.size() > 0) {
                // The synthesized terms live only in this local variable. The query's own order
                // terms stay unchanged.
                orderByTerms = new OrderByTerms();
                SelectColumn column = selectColumns.get(0);
                SelectorLocation location = null;
                if (column.getAlias() != null) {
                    location = new SelectorLocation(column.getAlias());
                } else if (column instanceof SelectorLocation) {
                    SelectorLocation sourceLocation = (SelectorLocation)column;
                    location = new SelectorLocation(sourceLocation.getName());
                }
                if (location != null) {
                    orderByTerms.addTerm(new OrderByTerm(location));
                }
            }
        }

        // Render the 'Order by' clause
        renderOrderBy(sqlBuilder, orderByTerms);
        renderOrderByTerms(sqlBuilder, orderByTerms);

        // Limit must come before offset, so a query with both ends in LIMIT n OFFSET m.
        renderLimit(query, sqlBuilder);
        renderOffset(query, sqlBuilder);
    }

    /**
     * Writes nothing for a limit of zero or less. Otherwise the limit is wrapped in a ValueUnknown
     * and rendered as an expression, which differs from the union path where the number is
     * concatenated directly.
     */
    private void renderLimit(SelectQuery query, QueryStringBuilder queryBuilder) {
        if (query.getLimit() > 0) {
            queryBuilder.append(" LIMIT ");
            ValueUnknown valueUnknown = ValueUnknown.getInstanceWithValue(query.getLimit());
            super.renderExpression(queryBuilder, valueUnknown);
        }
    }

    /**
     * Mirrors renderLimit. An offset of zero or less writes nothing, and a positive one is
     * rendered through a ValueUnknown expression.
     */
    private void renderOffset(SelectQuery query, QueryStringBuilder queryBuilder) {
        if (query.getOffset() > 0) {
            queryBuilder.append(" OFFSET ");
            ValueUnknown valueUnknown = ValueUnknown.getInstanceWithValue(query.getOffset());
            super.renderExpression(queryBuilder, valueUnknown);
        }
    }

    // Unlike the base renderer, this also adds the order by fields to the select list of a distinct query.
    private void renderCleanQuery(
        final SelectQuery query,
        final QueryStringBuilder sqlBuilder
    ) throws InvalidQueryException {
        // Render the select statement
        renderSelect(sqlBuilder, query.isDistinct());

        // Render the specified columns
        renderSelectColumns(sqlBuilder, query.getSelectColumns(), true);

        // If the query contains a DISTINCT keyword in combination with ORDER BY, the sort column needs to be in
        // the SELECT clause.
        if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
            OrderByTerms orderByTerms = query.getOrderByTerms();

            // Collects every order field that the select list does not already contain. For
            // example, SELECT DISTINCT a with ORDER BY b becomes SELECT DISTINCT a, b.
            if (orderByTerms != null && orderByTerms.size() > 0) {
                SelectColumns subquerysSelector = null;
                SelectColumns selector = query.getSelectColumns();
                for (OrderByTerm orderByTerm : query.getOrderByTerms()) {
                    SelectColumn sorter = orderByTerm.getField();
                    // Subquery doesn't necessarily have alias set
                    if (sorter instanceof SubQuery && !Optional.ofNullable(sorter.getAlias()).isPresent()) {
                        // An unaliased subquery used as a sort field gets the alias "o" followed
                        // by its hash code. The alias is set on the query's own order term object,
                        // so it persists after rendering.
                        sorter.setAlias("o" + sorter.hashCode());
                        orderByTerm.setField(sorter);
                    }
                    if (!selector.contains(sorter)) {
                        if (subquerysSelector == null) {
                            subquerysSelector = new SelectColumns();
                        }
                        subquerysSelector.addColumns(sorter);
                    }
                }
                // When every sort field is already selected, nothing extra is appended, not even
                // the comma.
                if (subquerysSelector != null) {
                    renderComa(sqlBuilder);
                    renderSelectColumns(sqlBuilder, subquerysSelector, true);
                }
            }
        }

        // Render the 'from' joins
        renderFromClause(sqlBuilder, query.getFrom());
        // Only FROM, joins, WHERE, GROUP BY and HAVING are written here. Ordering and paging are
        // left to the caller, so renderNonUnionQuery and union parts can add their own.
        renderJoinClause(sqlBuilder, query.getJoin());

        // Render the 'where' filter
        renderWhere(sqlBuilder, query.getWhere());
        renderWhereClause(sqlBuilder, query.getWhere());

        // Render the 'Group By' clause
        renderGroupBy(sqlBuilder, query.getGroupColumns());
        renderGroupByTerms(sqlBuilder, query.getGroupColumns());

        // Render the having filter
        renderHaving(sqlBuilder, query.getHaving());
        // The HAVING filter is written with the same term renderer as WHERE, after its own
        // keyword.
        renderWhereClause(sqlBuilder, query.getHaving());
    }

    // Renders the ORDER BY, LIMIT and OFFSET of a union query.
    @Override
    public void renderUnionMainPart(
        final QueryStringBuilder sqlBuilder,
        final SelectQuery query
    ) throws InvalidQueryException {
        // Render the 'Order by' clause
        renderOrderBy(sqlBuilder, query.getOrderByTerms());
        renderOrderByTerms(sqlBuilder, query.getOrderByTerms());

        // For the union as a whole, limit and offset are appended as literal numbers. Unlike a
        // plain query, no default order is synthesized when terms are missing.
        if (query.getLimit() > 0) {
            sqlBuilder.append(" LIMIT " + query.getLimit());
        }

        if (query.getOffset() > 0) {
            sqlBuilder.append(" OFFSET " + query.getOffset());
        }
    }

    // Each part of a union is wrapped in parentheses.
    @Override
    public void renderUnionQueryPart(final QueryStringBuilder sqlBuilder, final SelectQuery unionQuery)
        throws InvalidQueryException {
            // Because each part goes through renderNonUnionQuery, a part's own ORDER BY, LIMIT and
            // OFFSET stay inside its parentheses.
            sqlBuilder.append('(');
            this.renderNonUnionQuery(sqlBuilder, unionQuery);
            sqlBuilder.append(')');
    }

    @Override
    protected void renderSelectColumn(QueryStringBuilder builder, SelectColumn column, boolean writeAliasKeyword) throws InvalidQueryException {
        // A decimal unknown value is cast to a DECIMAL sized from its BigDecimal. For 123.45,
        // scale is 2 and precision is (5-2)+2, giving DECIMAL(5,2). For 1.2E+3 (unscaled 12, scale
        // -1), scale clamps to 0 and precision is 3, giving DECIMAL(3,0). For 0.05, precision is
        // max(1-2,0)+2, giving DECIMAL(2,2). The parameter value must be a BigDecimal for the cast
        // on the next line.
        if (column instanceof ValueUnknown && column.getPrimitiveType() == PrimitiveType.Decimal) {
            BigDecimal value = (BigDecimal) ((ValueUnknown) column).getParameterValue();
            int scale = Math.max(value.scale(), 0);
            int precision = Math.max(value.precision() - value.scale(), 0) + scale;

            builder.append("CAST(");
            renderExpression(builder, column);
            builder.append(String.format(" AS DECIMAL(%d,%d))", precision, scale));

            // The alias is written only when it is non-null and non-empty. The AS keyword appears
            // only when writeAliasKeyword is true, matching the base renderer's handling of other
            // columns.
            if (column.getAlias() != null && !column.getAlias().equals("")) {
                builder.append(" ");

                if (writeAliasKeyword) {
                    builder.append("AS ");
                }
                renderIdentifier(builder, column.getAlias());
            }
        } else {
            super.renderSelectColumn(builder, column, writeAliasKeyword);
        }
    }

    // When both sides are unknown values, the left one is cast to its primitive type.
    @Override
    protected void internalRenderWhereTerm(
        final QueryStringBuilder queryBuilder,
        final WhereTerm term
    ) throws InvalidQueryException {
        // When both sides are unknown values, the left side becomes CAST(left AS type) using its
        // primitive type, so a term like ? = ? has one typed operand. If that type is null, the
        // term is rendered unchanged.
        final boolean bothAreUnknown = term.getLeftElementField() instanceof ValueUnknown
            && term.getRightElementField() instanceof ValueUnknown;

        WhereTerm workingTerm = term;

        if (bothAreUnknown) {
            ValueUnknown leftUnk = (ValueUnknown)term.getLeftElementField();
            PrimitiveType type = leftUnk.getPrimitiveType();

            if (type != null) {
                ExtendedFunction cast = new ExtendedFunction(FunctionType.CAST);
                cast.addItem(leftUnk);
                cast.addItem(DataType.parse(type));
                // The term is cloned before the left side is replaced, so the caller's WhereTerm
                // keeps its original left element.
                workingTerm = term.clone();
                workingTerm.setLeftElementField(cast);
            }
        }

        super.internalRenderWhereTerm(queryBuilder, workingTerm);
    }

    // A LIKE on a non-string attribute casts the attribute to VARCHAR_IGNORECASE first.
    @Override
    protected boolean renderWhereTermLeftExpression(
        final QueryStringBuilder queryBuilder,
        final WhereTerm whereTerm
    ) throws InvalidQueryException {
        // A LIKE whose left side is a SelectorLocation with a known non-string primitive type is
        // wrapped as CAST(attr AS VARCHAR_IGNORECASE(29)). A null meta primitive or a string
        // attribute falls through to the base renderer. In both cases the boolean from the base
        // call is returned as is.
        if (WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType())
            && whereTerm.getLeftElementField() instanceof SelectorLocation
        ) {
            SelectorLocation location = (SelectorLocation)whereTerm.getLeftElementField();
            IMetaPrimitive primitive = location.getMetaPrimitive();
            if (primitive != null && PrimitiveType.String != primitive.getType()) {
                queryBuilder.append("CAST(");
                boolean contains = super.renderWhereTermLeftExpression(queryBuilder, whereTerm);
                queryBuilder.append(" AS VARCHAR_IGNORECASE(29))");
                return contains;
            }
        }
        return super.renderWhereTermLeftExpression(queryBuilder, whereTerm);
    }

    @Override
    protected void renderExtendedFunction(final QueryStringBuilder queryBuilder, final ExtendedFunction extendedFunction)
            throws InvalidQueryException {
        // Writes NEXT VALUE FOR followed by the quoted sequence name. The name is taken from the
        // function's first item, which must be a ValueString, so a function with no items or a
        // different first item throws.
        if ("nextvalue".equals(extendedFunction.getFunctionName())) {
            queryBuilder.append("NEXT VALUE FOR ");
            queryBuilder.append(identifierOpeningQuote);
            queryBuilder.append(((ValueString) extendedFunction.getSelectColumnsIterator().next()).getValue());
            queryBuilder.append(identifierClosingQuote);
        } else {
            super.renderExtendedFunction(queryBuilder, extendedFunction);
        }
    }

    /**
     * Only the second column's operator is checked. The nested if without braces means the else at
     * the bitwise branch belongs to the outer test that excludes BITAND and BITOR.
     */
    @Override
    protected void renderExpression(QueryStringBuilder sqlBuilder, SelectColumnGroup columnGroup) throws InvalidQueryException {
        // When the second column of the group carries an operator, bitwise AND/OR and modulo are rendered as
        // the functions BITAND, BITOR and MOD. Bitwise functions only take two operands.
        if (columnGroup.getColumns().size() > 1
            && columnGroup.getColumns().get(1).getOperatorType() != null) {
            OperatorType operator = columnGroup.getColumns().get(1).getOperatorType();
            // Modulo renders as MOD(first, second) using only the first two columns of the group.
            // Any other operator, such as plus, goes to the base renderer.
            if (!OperatorType.BITAND.equals(operator) && !OperatorType.BITOR.equals(operator))
                if (OperatorType.MODULO.equals(operator)) {
                    sqlBuilder.append("MOD");
                    sqlBuilder.append('(');
                    renderExpressionWithoutOperator(sqlBuilder, columnGroup.getColumns().get(0));
                    sqlBuilder.append(", ");
                    renderExpressionWithoutOperator(sqlBuilder, columnGroup.getColumns().get(1));
                    sqlBuilder.append(')');
                } else {
                    super.renderExpression(sqlBuilder, columnGroup);
                }
            else {
                // A bitwise group with three or more columns is rejected. With exactly two
                // columns, a BITAND b becomes BITAND(a, b).
                if (columnGroup.getColumns().size() > 2) {
                    throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
                }

                if (OperatorType.BITAND.equals(operator)) {
                    sqlBuilder.append("BITAND");
                } else {
                    sqlBuilder.append("BITOR");
                }

                sqlBuilder.append('(');
                renderExpressionWithoutOperator(sqlBuilder, columnGroup.getColumns().get(0));
                sqlBuilder.append(", ");
                renderExpressionWithoutOperator(sqlBuilder, columnGroup.getColumns().get(1));
                sqlBuilder.append(')');
            }
        } else {
            super.renderExpression(sqlBuilder, columnGroup);
        }
    }

    // The date functions below work on the value converted to local time in the given time zone.
    @Override
    protected void renderDatePartFunction(
        final QueryStringBuilder sqlBuilder,
        final DatePartType partType,
        final SelectColumn column,
        String targetTimezoneStableName
    ) throws InvalidQueryException {
        // Each part maps to an HSQLDB function applied to the local time value. For example, YEAR
        // gives YEAR(MX_TOLOCALDATETIME(col, 'UTC')). DAY maps to DAYOFMONTH and WEEKDAY to
        // DAYOFWEEK. A part type not listed appends nothing.
        switch (partType) {
            case YEAR:
                appendDateExtractPart(sqlBuilder, "YEAR", column, targetTimezoneStableName);
                break;
            case QUARTER:
                appendDateExtractPart(sqlBuilder, "QUARTER", column, targetTimezoneStableName);
                break;
            case MONTH:
                appendDateExtractPart(sqlBuilder, "MONTH", column, targetTimezoneStableName);
                break;
            case DAYOFYEAR:
                appendDateExtractPart(sqlBuilder, "DAYOFYEAR", column, targetTimezoneStableName);
                break;
            case DAY:
                appendDateExtractPart(sqlBuilder, "DAYOFMONTH", column, targetTimezoneStableName);
                break;
            case WEEK:
                appendDateExtractPart(sqlBuilder, "WEEK", column, targetTimezoneStableName);
                break;
            case WEEKDAY:
                appendDateExtractPart(sqlBuilder, "DAYOFWEEK", column, targetTimezoneStableName);
                break;
            case HOUR:
                appendDateExtractPart(sqlBuilder, "HOUR", column, targetTimezoneStableName);
                break;
            case MINUTE:
                appendDateExtractPart(sqlBuilder, "MINUTE", column, targetTimezoneStableName);
                break;
            case SECOND:
                // The result is wrapped in floor, so any fractional part returned by the SECOND
                // function is dropped and whole seconds remain.
                sqlBuilder.append("floor(");
                appendDateExtractPart(sqlBuilder, "SECOND", column, targetTimezoneStableName);
                sqlBuilder.append(')');
                break;
            case MILLISECOND:
                // The local time expression is built once in a separate builder and appended three
                // times. The milliseconds are the DATEDIFF in ms between the value cut to whole
                // seconds (its date plus its time, cast to TIMESTAMP(0)) and the value itself. For
                // a time of 12:00:05.250, the cut value is 12:00:05, giving 250.
                final QueryStringBuilder columnSqlBuilder = new QueryStringBuilder();
                columnSqlBuilder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
                columnSqlBuilder.append('(');
                renderExpression(columnSqlBuilder, column);
                renderComa(columnSqlBuilder);
                columnSqlBuilder.append('\'');
                columnSqlBuilder.append(targetTimezoneStableName);
                columnSqlBuilder.append('\'');
                columnSqlBuilder.append(')');
    
                sqlBuilder.append("DATEDIFF('ms', CAST(CAST(");
                sqlBuilder.append(columnSqlBuilder);
                sqlBuilder.append(" AS DATE) + ' ' + CAST(");
                sqlBuilder.append(columnSqlBuilder);
                sqlBuilder.append(" AS TIME) AS TIMESTAMP(0)), ");
                sqlBuilder.append(columnSqlBuilder);
                sqlBuilder.append(")");
                break;
        }
    }

    /**
     * Writes functionName(MX_TOLOCALDATETIME(column, 'zone')). Every part except SECOND and
     * MILLISECOND uses this helper directly.
     */
    private void appendDateExtractPart(
        final QueryStringBuilder sqlBuilder,
        final String functionName,
        final SelectColumn column,
        final String targetTimezoneStableName
    ) throws InvalidQueryException {
        sqlBuilder.append(functionName);
        sqlBuilder.append('(');
        sqlBuilder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
        sqlBuilder.append('(');
        renderExpression(sqlBuilder, column);
        renderComa(sqlBuilder);
        sqlBuilder.append('\'');
        sqlBuilder.append(targetTimezoneStableName);
        sqlBuilder.append('\'');
        sqlBuilder.append(')');
        sqlBuilder.append(')');
    }

    @Override
    protected void renderDateDiffFunction(
        final QueryStringBuilder sqlBuilder,
        final DatePartType partType,
        final SelectColumn startColumn,
        final SelectColumn endColumn,
        String targetTimezoneStableName
    ) throws InvalidQueryException {
        // WEEK is the day difference divided by 7, so 14 days gives 2. QUARTER is the year
        // difference times 4, plus the end quarter, minus the start quarter. For a start in
        // quarter 4 and an end in quarter 1 of the next year, that is 1*4 + 1 - 4 = 1.
        switch (partType) {
            case WEEK:
                sqlBuilder.append('(');
                this.renderDateDiffFunction(sqlBuilder, DatePartType.DAY, startColumn, endColumn, targetTimezoneStableName);
                sqlBuilder.append(')');
                sqlBuilder.append(" / 7");
                return;
            case QUARTER:
                sqlBuilder.append('(');
                this.renderDateDiffFunction(sqlBuilder, DatePartType.YEAR, startColumn, endColumn, targetTimezoneStableName);
                sqlBuilder.append(')');
                sqlBuilder.append(" * 4");
                sqlBuilder.append(" + ");
                this.renderDatePartFunction(sqlBuilder, partType, endColumn, targetTimezoneStableName);
                sqlBuilder.append(" - ");
                this.renderDatePartFunction(sqlBuilder, partType, startColumn, targetTimezoneStableName);
                return;
            default:
                // Every other part becomes DATEDIFF('code', local(start), local(end)), with both
                // operands converted with the same time zone name. Codes come from
                // getDateDiffTypeString.
                final String dateTypeString = getDateDiffTypeString(partType);
                sqlBuilder.append("DATEDIFF('");
                sqlBuilder.append(dateTypeString);
                sqlBuilder.append("', ");
                sqlBuilder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
                sqlBuilder.append('(');
                this.renderExpression(sqlBuilder, startColumn);
                renderComa(sqlBuilder);
                sqlBuilder.append('\'');
                sqlBuilder.append(targetTimezoneStableName);
                sqlBuilder.append('\'');
                sqlBuilder.append(')');
                sqlBuilder.append(", ");
                sqlBuilder.append(TO_LOCAL_DATE_TIME_FUNCTION_NAME);
                sqlBuilder.append('(');
                this.renderExpression(sqlBuilder, endColumn);
                renderComa(sqlBuilder);
                sqlBuilder.append('\'');
                sqlBuilder.append(targetTimezoneStableName);
                sqlBuilder.append('\'');
                sqlBuilder.append(')');
                sqlBuilder.append(')');
        }
    }

    /**
     * DAYOFYEAR, DAY and WEEKDAY all map to the day code dd. WEEK and QUARTER are handled before
     * this is called. Any part type without a mapping raises InvalidQueryException naming the
     * part.
     */
    private String getDateDiffTypeString(       
        final DatePartType partType
    ) throws InvalidQueryException {
        switch (partType) {
            case YEAR:
                return "yy";
            case MONTH:
                return "mm";
            case DAYOFYEAR:
            case DAY:
            case WEEKDAY:
                return "dd";
            case HOUR:
                return "hh";
            case MINUTE:
                return "mi";
            case SECOND:
                return "ss";
            case MILLISECOND:
                return "ms";
            default:
                throw new InvalidQueryException("Query contains an unknown date diff definition: " + partType);
        }
    }

    // A string cast without a length is rendered as VARCHAR_IGNORECASE with a fixed maximum length.
    @Override
    protected void renderCastDataType(
        final QueryStringBuilder sqlBuilder,
        final DataType type,
        final Integer length,
        final Integer precision,
        final Integer scale
    ) {
        // A string cast with no length gets the fixed maximum VARCHAR_IGNORECASE(16777216). A
        // string cast with a length, and every other type, is rendered by the base renderer.
        if (type == DataType.STRING && length == null) {
            sqlBuilder.append("VARCHAR_IGNORECASE(16777216)");
        } else {
            super.renderCastDataType(sqlBuilder, type, length, precision, scale);
        }
    }
}
