/*
 * Turns the shared OQL query model into Oracle SQL text by overriding rendering hooks of
 * OqlRenderer and writing into a QueryStringBuilder. A non-union query takes one of two paths: the
 * plain path renders SELECT, FROM (DUAL when there is none), joins, WHERE, GROUP BY, HAVING, ORDER
 * BY, then OFFSET and FETCH FIRST. The locking path nests that plain query as an ID subquery under
 * an outer SELECT ... FOR UPDATE. Expression overrides rewrite constructs for Oracle: BITAND
 * arithmetic for bitwise operators, MOD for modulo, 1/0 for booleans, EXTRACT or TO_CHAR over
 * time-zone-shifted values for date parts, and ORed groups for IN lists over 1000 values. String
 * columns treated as NCLOB are wrapped in dbms_lob.substr in distinct select lists and ORDER BY
 * terms.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.names.NameUtil;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * OracleRenderer - This represents the query renderer for Oracle databases.
 */

public class OracleRenderer extends OqlRenderer {
	/**
	 * Oracle only supports 1000 entries in the IN ( ) clause
	 */
	protected static int MAX_EXPRESSIONS = 1000;

	/**
	 * Length cutoff used by hasNClob: a String column longer than this, or with length 0, is
	 * treated as NCLOB.
	 */
	private static final int MAX_NVARCHAR2_LENGTH = 2000;

	public OracleRenderer(Mapper mapper) {
		// Identifiers are quoted with a double quote on both sides; the mapper supplies the
		// maximum object name length used when deriving column aliases.
		super('"', '"', mapper);
		// Sets the inherited flag at construction, so it holds for every query this instance
		// renders.
		useILikeWorkaround = true;
	}

	/**
	 * Renders a union query.
	 *
	 * @param builder the query builder to use
	 * @param query the query to render
	 * @throws InvalidQueryException
	 */
	@Override
	protected void renderUnionQuery(QueryStringBuilder builder,
			SelectQuery query) throws InvalidQueryException {
		// The parent's union output becomes a derived table inside this outer SELECT *, and the
		// closing parenthesis below keeps the nesting balanced.
		builder.append("SELECT * FROM (");
		super.renderUnionQuery(builder, query);
		builder.append(")");
	}


	@Override
	public void renderNonUnionQuery(QueryStringBuilder builder, SelectQuery query)
			throws InvalidQueryException {
		// Any lock type other than the NoLocking singleton (a Scala object reached through
		// MODULE$) takes the locking path.
		if (query.getLockType() != GetRequest.NoLocking$.MODULE$) {
			renderNonUnionLockingQuery(builder, query);
		}
		else {
			renderNonUnionNonLockingQuery(builder, query);
		}

	}

	/**
	 * Produces SELECT <original columns> <FROM clause> WHERE <id> IN (<inner query>) FOR UPDATE.
	 * The inner query is a clone whose select list is only the ID column, so its filters, joins,
	 * order and paging pick the rows, and the outer query reads full rows for those IDs and locks
	 * them.
	 */
	private void renderNonUnionLockingQuery(QueryStringBuilder builder,
			SelectQuery query) {
		DsSelectorLocation location = new DsSelectorLocation(ConnectionBusConstants.ID);

		SelectQuery clonedQuery = query.clone();
		clonedQuery.setSelectColumns(new SelectColumns(location));

		QueryStringBuilder fromBuilder = new QueryStringBuilder();
		// Only the FROM clause goes into the outer query; joins, WHERE, grouping and paging stay
		// in the inner query.
		renderFromClause(fromBuilder, query.getFrom());

		QueryStringBuilder columnsBuilder = new QueryStringBuilder();
		renderSelectColumns(columnsBuilder, query.getSelectColumns());


		// No FROM keyword is added here, so the FROM clause output is used as it is; the trailing
		// "IN (" is closed after the inner query is appended.
		String render = String.join(" ", Arrays.asList("SELECT", columnsBuilder.toString(),
				fromBuilder.toString(), "WHERE", render(location).toString(), "IN ("));
		builder.append(render);
		renderNonUnionNonLockingQuery(builder, clonedQuery);
		builder.append(")");
		// FOR UPDATE comes after the closing parenthesis, so it applies to the outer query.
		renderForUpdate(builder);

	}

	private void renderNonUnionNonLockingQuery(QueryStringBuilder builder,
			SelectQuery query) {
		OrderByTerms orderByTerms = query.getOrderByTerms();
		// ORDER BY is rendered only when there is at least one term; a null or empty term list
		// renders none.
		render(builder, query, orderByTerms != null && orderByTerms.size() > 0);
		// OFFSET is written before the limit because the standard row-limiting syntax Oracle uses
		// expects OFFSET ... ROWS before FETCH FIRST ... ROWS ONLY.
		renderOffset(query, builder);
		renderLimit(query, builder);
	}

	private void render(QueryStringBuilder builder, SelectQuery query, boolean orderBy) throws InvalidQueryException {
		renderSelect(builder, query.isDistinct());
		// Distinct queries go through the NCLOB-aware column renderer; other queries use the
		// parent's.
		if (query.isDistinct()) {
			renderOracleSelectColumns(builder, query.getSelectColumns());
		} else {
			renderSelectColumns(builder, query.getSelectColumns());
		}

		// With DISTINCT, every ORDER BY expression must appear in the select list, so order terms
		// not already selected are appended. For example, DISTINCT a, b ordered by c renders
		// SELECT DISTINCT a, b, c ... ORDER BY c.
		if (query.isDistinct() ) {
			OrderByTerms orderByTerms = query.getOrderByTerms();
			if (orderByTerms != null && orderByTerms.size() > 0) {
				// Created lazily, so no comma is written when every order column is already
				// selected.
				SelectColumns additionalColumns = null;
				SelectColumns selectColums = query.getSelectColumns();
				for (OrderByTerm term : query.getOrderByTerms()) {
					SelectColumn selectColumn = term.getField();
					if (!selectColums.contains(selectColumn)) {
						if (additionalColumns == null) {
							additionalColumns = new SelectColumns();
						}
						additionalColumns.addColumns(selectColumn);
					}
				}
				if(additionalColumns != null) {
					renderComa(builder);
					renderSelectColumns(builder, additionalColumns);
				}
			}
		}

		//DUAL is added as a table, in case with rows only query (case without FROM in sql statement)
		//because WHERE in it's clauses needs FROM clause
		if (query.getFrom() == null) {
			renderFromClause(builder, new FromClause(new FromLocation("DUAL")));
		} else {
			renderFromClause(builder, query.getFrom());
		}
		renderJoinClause(builder, query.getJoin());
		// Each clause is written as a keyword call followed by a body call on the same value, with
		// no null check here; the same pairing is used for GROUP BY, HAVING and ORDER BY.
		renderWhere(builder, query.getWhere());
		renderWhereClause(builder, query.getWhere());

		renderGroupBy(builder, query.getGroupColumns());
		renderGroupByTerms(builder, query.getGroupColumns());
		renderHaving(builder, query.getHaving());
		renderWhereClause(builder, query.getHaving());
		if (orderBy) {
			renderOrderBy(builder, query.getOrderByTerms());
			renderOrderByTerms(builder, query.getOrderByTerms());
		}
	}

	private void renderLimit(SelectQuery query, QueryStringBuilder builder) {
		// Only a positive limit is rendered, so zero or a negative value means no row limit. The
		// number is passed through the parent's ValueUnknown rendering rather than being
		// concatenated into the text.
		if (query.getLimit()>0) {
			builder.append(" FETCH FIRST ");
			super.renderExpression(builder, ValueUnknown.getInstanceWithValue(query.getLimit()));
			builder.append(" ROWS ONLY ");
		}
	}

	private void renderOffset(SelectQuery query, QueryStringBuilder builder) {
		// A positive offset of 20 with a limit of 10 yields " OFFSET 20 ROWS  FETCH FIRST 10 ROWS
		// ONLY ".
		if (query.getOffset()>0) {
			builder.append(" OFFSET ");
			super.renderExpression(builder, ValueUnknown.getInstanceWithValue(query.getOffset()));
			builder.append(" ROWS ");
		}
	}

	protected void renderSelectColumnOrderBy(QueryStringBuilder builder,
			SelectColumn selectColumn, boolean orderBy) throws InvalidQueryException {

		// When orderBy is set, a location column gets the NCLOB wrapping from
		// renderOracleExpression; other columns render plainly.
		if (orderBy && selectColumn instanceof SelectorLocation) {
			renderOracleExpression(builder, (SelectorLocation) selectColumn);
		} else {
			renderExpression(builder, selectColumn);
		}

		// Check if the column must have an alias
		if (selectColumn.getAlias() != null) {
			builder.append(' ');
			renderIdentifier(builder, selectColumn.getAlias());
		} else if (selectColumn instanceof SelectorLocation) {
			SelectorLocation loc = (SelectorLocation) selectColumn;
			// A two-part location without an alias gets the second part shortened to the maximum
			// name length minus 12, then "_" and the hash of the location name. The 12 reserved
			// characters fit "_" plus the longest int, "-2147483648" (11 characters), so the alias
			// stays within the limit when shortenName respects its limit.
			if (loc.size() == 2) {
				builder.append(" ");
				QueryStringBuilder sb = new QueryStringBuilder();
				sb.append(NameUtil.shortenName(loc.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
				sb.append('_').append(loc.getName().hashCode());
				renderIdentifier(builder, sb.toString());
			}
		}
	}

	protected void renderSelectColumnsAliases(QueryStringBuilder builder,
			SelectColumns selectColumns) {

		// A null list renders nothing; a comma goes before every entry except the first.
		if (selectColumns != null) {

			for (int i = 0; i < selectColumns.size(); i++) {
				SelectColumn selectColumn=selectColumns.get(i);
				if(i == 0){

				} else {
					renderComa(builder);
				}
				renderSelectColumnAlias(builder, selectColumn);
			}
		}
	}

	protected void renderSelectColumnAlias(QueryStringBuilder builder,
			SelectColumn selectColumn) {
		// Alias names follow the same rules as renderSelectColumnOrderBy, so the names listed here
		// match those given in the select list. An explicit alias wins, a one-part location uses
		// its only part, and other sizes write nothing. A column that is not a location and has no
		// alias throws.
		if (selectColumn.getAlias() != null) {
			renderIdentifier(builder, selectColumn.getAlias());
		} else if (selectColumn instanceof SelectorLocation){

			SelectorLocation loc = (SelectorLocation) selectColumn;

			switch (loc.size()) {
			case 1: {
				renderIdentifier(builder, loc.get(0));
				break;
			}
			case 2: {
				QueryStringBuilder sb = new QueryStringBuilder();
				sb.append(NameUtil.shortenName(loc.get(1), getMapper().getMaxDatabaseObjectNameLength() - 12));
				sb.append('_').append(loc.getName().hashCode());
				renderIdentifier(builder, sb.toString());
				break;
			}
			default:
			}
		} else {
			throw new ConnectionBusRuntimeException("There's a column which does not have an alias. Probably it's an aggregate or another function. Specify an alias for this select column.");
		}
	}


	@Override
	protected void renderWhereTerm(QueryStringBuilder builder, WhereTerm whereTerm)
			throws InvalidQueryException {

		// IN lists longer than MAX_EXPRESSIONS are split; all other terms, including an IN list of
		// exactly 1000 values, use the parent rendering.
		if (hasMoreThan1000Expressions(whereTerm)) {
			renderWhereTermPer1000Expressions(builder, whereTerm);
		} else {
			super.renderWhereTerm(builder, whereTerm);
		}
	}

	private boolean hasMoreThan1000Expressions(WhereTerm whereTerm) {
		// True only for an IN operator whose right side is a ValueSequence with more than
		// MAX_EXPRESSIONS values; other operators are never split.
		return whereTerm.getWhereTermOperatorType() == WhereTerm.WhereTermOperatorType.IN
				&& whereTerm.getRightElementField() instanceof ValueSequence
				&& ((ValueSequence) whereTerm.getRightElementField()).size() > MAX_EXPRESSIONS;
	}

	/**
	 * Cuts the list into consecutive subList views of at most pageSize items; for example, 2500
	 * items with pageSize 1000 give [0,1000), [1000,2000) and [2000,2500). An empty list gives no
	 * partitions, and pageSize must be positive for from to advance.
	 */
	private static <T> List<List<T>> partition(List<T> items, int pageSize) {
		int from = 0;
		int to = pageSize;
		int size = items.size();
		List<List<T>> partitions = new ArrayList<>();
		while (from < size) {
			partitions.add(items.subList(from, Math.min(to, size)));
			from += pageSize;
			to += pageSize;
		}
		return partitions;
	}

	/**
	 * Rewrites x IN (2500 values) as (x IN (first 1000) OR x IN (next 1000) OR x IN (last 500)).
	 * Each chunk goes on a clone of the original term, so the left side and operator are kept.
	 */
	private void renderWhereTermPer1000Expressions(QueryStringBuilder builder, WhereTerm whereTerm) {
		ValueSequence rightElementField = (ValueSequence) whereTerm.getRightElementField();
		WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		for (Object objects : partition(rightElementField.getValues(), MAX_EXPRESSIONS)) {
			WhereTerm newWhereTerm = whereTerm.clone();
			newWhereTerm.setRightElementField(new ValueSequence((List) objects));
			whereClause.addItem(newWhereTerm);
		}
		// Put together the clause and surround it by brackets
		builder.append('(');
		renderWhereClause(builder, whereClause);
		builder.append(')');
	}

	@Override
	protected boolean renderWhereTermLeftExpression(QueryStringBuilder builder, WhereTerm whereTerm) throws InvalidQueryException {
		// A left operand that is itself a condition is turned into a number with CASE WHEN ...
		// THEN 1 ELSE 0 END, matching the 1/0 form this class gives boolean values, so it can be
		// compared.
		boolean closeBrackets = whereTerm.getLeftElementField() instanceof WhereClauseItem;

		if (closeBrackets) {
			builder.append("(CASE WHEN ");
		}
		boolean result = super.renderWhereTermLeftExpression(builder, whereTerm);
		if (closeBrackets) {
			builder.append(" THEN 1 ELSE 0 END)");
		}
		return result;
	}

	@Override
	protected void renderWhereTermRightExpression(QueryStringBuilder builder, WhereTerm whereTerm) throws InvalidQueryException {
		// Same numeric wrapping as the left side, applied when the right operand is a condition.
		boolean closeBrackets = whereTerm.getRightElementField() instanceof WhereClauseItem;
		if (closeBrackets) {
			builder.append("(CASE WHEN ");
		}
		super.renderWhereTermRightExpression(builder, whereTerm);
		if (closeBrackets) {
			builder.append(" THEN 1 ELSE 0 END)");
		}
	}

	@Override
	public void renderUnionMainPart(QueryStringBuilder builder, SelectQuery unionMainPart) throws InvalidQueryException {
		// ORDER BY, OFFSET and FETCH FIRST apply to the whole union, which renderUnionQuery has
		// wrapped in an outer SELECT *. Unlike the non-union path, the order terms are passed on
		// here without an emptiness check.
		renderOrderBy(builder, unionMainPart.getOrderByTerms());
		renderOrderByTerms(builder, unionMainPart.getOrderByTerms());
		renderOffset(unionMainPart, builder);
		renderLimit(unionMainPart, builder);
	}

	@Override
	public void renderUnionQueryPart(QueryStringBuilder builder,
			SelectQuery query) throws InvalidQueryException {
		// Each union branch is rendered as a full non-union query, so a branch with a lock type
		// also takes the locking path.
		renderNonUnionQuery(builder, query);
	}

	@Override
	protected void renderExtendedFunction(QueryStringBuilder builder, ExtendedFunction function)
			throws InvalidQueryException {

		// For "nextvalue", the first argument must be a ValueString holding the sequence name,
		// which is written between double quotes followed by .NEXTVAL; for example, SEQ gives
		// "SEQ".NEXTVAL. Any other argument type fails the cast.
		if("nextvalue".equals(function.getFunctionName())) {
			builder.append("\"");
			ListIterator<SelectColumn> columnIt = function.getSelectColumnsIterator();
			builder.append((String) ((ValueString) columnIt.next()).getValue());
			builder.append("\".NEXTVAL");
		}
		else {
			super.renderExtendedFunction(builder, function);
		}
	}

	@Override
	protected void renderLeftFunction(QueryStringBuilder builder, ExtendedFunction function)
			throws InvalidQueryException {
		// LEFT(expr, n) becomes SUBSTR(expr, 0, n); Oracle treats start position 0 as 1, so
		// LEFT(name, 3) yields the first three characters. Two arguments are required, or next()
		// throws NoSuchElementException.
		builder.append("SUBSTR(");

		ListIterator<SelectColumn> columnIt = function.getSelectColumnsIterator();
		SelectColumn column1 = columnIt.next();
		SelectColumn column2 = columnIt.next();

		renderExpression(builder, column1);
		builder.append(", 0, ");
		renderExpression(builder, column2);
		builder.append(')');
	}

	/**
	 * Limits the qualifier to 30 chars, the Oracle identifier length.
	 */
	private String truncateQualifier(String value) {
		// Null passes through; a value of 30 characters or fewer is unchanged, and a 35-character
		// value keeps its first 30.
		if (value == null) {
			return null;
		} else {
			return value.substring(0, Math.min(value.length(), 30));
		}
	}

	@Override
	protected void renderQualifierAlias(QueryStringBuilder builder, String alias) {
		// Aliases are cut here and qualifiers in renderQualifiedIdentifier are cut the same way,
		// so a reference still matches its declared alias.
		super.renderQualifierAlias(builder, truncateQualifier(alias));
	}

	@Override
	protected void renderQualifiedIdentifier(QueryStringBuilder builder, String qualifier, String identifier) {
		super.renderQualifiedIdentifier(builder, truncateQualifier(qualifier), identifier);
	}

	@Override
	protected void renderExpression(QueryStringBuilder builder, SelectColumnGroup scg)
			throws InvalidQueryException {

		// The operator sits on the second column of the group; with one column or no operator
		// there, the parent renders the group unchanged.
		if (scg.getColumns().size() <= 1 || scg.getColumns().get(1).getOperatorType() == null) {
			super.renderExpression(builder, scg);
		}
		else {
			SelectColumn.OperatorType operatorType = scg.getColumns().get(1).getOperatorType();
			if (SelectColumn.OperatorType.BITAND.equals(operatorType) ||
					SelectColumn.OperatorType.BITOR.equals(operatorType)) {
				//Oracle does not have BITOR and BITAND operators,
				//simulate them using the BITAND function and the + - operators instead
				if (scg.getColumns().size() > 2) {
					throw new InvalidQueryException("Only two parameters supported for bitwise functions.");
				}
				// BITOR is rendered as a + b - BITAND(a, b); with a = 5 (101) and b = 3 (011),
				// this gives 5 + 3 - 1 = 7 (111), the bitwise OR.
				if (SelectColumn.OperatorType.BITOR.equals(operatorType)) {
					renderExpressionWithoutOperator(builder, scg.getColumns().get(0));
					builder.append(" + ");
					renderExpressionWithoutOperator(builder, scg.getColumns().get(1));
					builder.append(" - ");
				}
				builder.append("BITAND(");
				renderExpressionWithoutOperator(builder, scg.getColumns().get(0));
				builder.append(", ");
				renderExpressionWithoutOperator(builder, scg.getColumns().get(1));
				builder.append(')');
			} else if(SelectColumn.OperatorType.MODULO.equals(operatorType) ){
				builder.append("MOD");
				builder.append('(');
				renderExpressionWithoutOperator(builder, scg.getColumns().get(0));
				builder.append(", ");
				renderExpressionWithoutOperator(builder, scg.getColumns().get(1));
				builder.append(')');
			} else {
				super.renderExpression(builder, scg);
				return;
			}
		}
	}

	@Override
	protected void renderExpression(QueryStringBuilder builder, ValueBoolean value) {
		// true renders as 1 and false as 0.
		builder.append(value.getValue()?1:0);
	}

	@Override
	protected void renderExpression(QueryStringBuilder builder, ValueDate dateValue) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. The
		// value is formatted to whole seconds in the JVM's default time zone, so milliseconds are
		// dropped.
		builder.append(String.format("timestamp'%s'", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateValue.getValue())));
	}

	@Override
	protected void renderExpression(QueryStringBuilder builder, AggregateExpr expr) throws InvalidQueryException {
		//Oracle doesn't implement min/max(boolean), so we mimic them using min/max(number)
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(expr.getExpr().getPrimitiveType())
		    && (AggregateFunction.MIN.equals(expr.getAggregateFunction())
		        || AggregateFunction.MAX.equals(expr.getAggregateFunction()))) {
			// MIN/MAX over booleans is rendered as CAST(MAX(CAST(x AS <integer>)) AS <boolean>):
			// the values are aggregated as numbers, then cast back. DISTINCT is kept inside the
			// aggregate.
			builder.append("CAST(");
			builder.append(expr.getAggregateFunction().toString());
			builder.append('(');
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
		}
		else {
			super.renderExpression(builder, expr);
		}
	}

	@Override
	protected void renderDatePartFunction(QueryStringBuilder builder, DatePartType type, SelectColumn expr, String timeZoneId)
			throws InvalidQueryException {
		// Every part is taken from the time-zone-shifted value from renderDateAsDateWithTimeZone.
		// A part type not listed here appends nothing.
		switch(type) {
		case DAY:
			// EXTRACT(DAY FROM cast(*TIME using time zone TIME COLUMN* as date) + dif)
			appendDateExtractPart(builder, "DAY", expr, timeZoneId);
			break;
		case DAYOFYEAR:
			// CAST(TO_CHAR(cast(*TIME using time zone TIME COLUMN* as date) + dif, 'DDD') AS number(10))
			appendDateToChar(builder, "DDD", expr, timeZoneId);
			break;
		case HOUR:
			// EXTRACT(HOUR FROM cast(*TIME using time zone TIME COLUMN* as date) + dif)
			appendDateExtractPart(builder, "HOUR", expr, timeZoneId);
			break;
		case MILLISECOND:
			// CAST(TO_CHAR(cast(*TIME using time zone TIME COLUMN* as date) + dif, 'FF3') AS number(10))
			appendDateToChar(builder, "FF3", expr, timeZoneId);
			break;
		case MINUTE:
			// EXTRACT(MINUTE FROM cast(*TIME using time zone TIME COLUMN* as date) + dif)
			appendDateExtractPart(builder, "MINUTE", expr, timeZoneId);
			break;
		case MONTH:
			// EXTRACT(MONTH FROM cast(*TIME using time zone TIME COLUMN* as date) + dif)
			appendDateExtractPart(builder, "MONTH", expr, timeZoneId);
			break;
		case QUARTER:
			// CAST(TO_CHAR(cast(*TIME using time zone TIME COLUMN* as date) + dif, 'Q') AS number(10));
			appendDateToChar(builder, "Q", expr, timeZoneId);
			break;
		case SECOND:
			// floor(EXTRACT(SECOND FROM cast(*TIME using time zone col1* as date) + dif)) in the select
			builder.append("floor(");
			appendDateExtractPart(builder, "SECOND", expr, timeZoneId);
			builder.append(')');
			break;
		case WEEK:
			// CAST(TO_CHAR(*x time using time zone col* , 'IW') AS number(10))
			appendDateToChar(builder, "IW", expr, timeZoneId);
			break;
		case WEEKDAY:
			// MOD(CAST(TO_CHAR(cast(*TIME using time zone col* as date) + dif, 'D') AS number(10)), 7) + 1
			builder.append("MOD(");
			appendDateToChar(builder, "D", expr, timeZoneId);
			builder.append(", 7) + 1");
			break;
		case YEAR:
			// EXTRACT(YEAR FROM cast(*TIME using time zone TIME COLUMN* as date) + dif)
			appendDateExtractPart(builder, "YEAR", expr, timeZoneId);
			break;
		}
	}

	private void appendDateExtractPart(QueryStringBuilder builder, String part, SelectColumn expr, String timeZoneId)
			throws InvalidQueryException {
		// Writes EXTRACT(<part> FROM <shifted value>).
		builder.append("EXTRACT(");
		builder.append(part);
		builder.append(" FROM ");
		renderDateAsDateWithTimeZone(builder, expr,	timeZoneId);
		builder.append(')');
	}

	private void appendDateToChar(QueryStringBuilder builder, String timeFormat, SelectColumn	expr,
			String timeZoneId) throws InvalidQueryException {
		// CAST(TO_CHAR(cast(*TIME using time zone col* as date) + dif, 'Q') AS number(10));
		builder.append("CAST(");
		// The TO_CHAR text is cast to number(10), so zero-padded results such as '03' from 'IW'
		// become 3.
		builder.append("TO_CHAR(");
		renderDateAsDateWithTimeZone(builder, expr,	timeZoneId);
		builder.append(", '").append(timeFormat).append("') AS number(10))");
	}

	/**
	 * Use that timezone to get the tz string: SELECT tzfile FROM V$TIMEZONE_NAMES WHERE TZNAME
	 */
	private void renderDateAsDateWithTimeZone(QueryStringBuilder builder, SelectColumn expr, String timeZoneId)
			throws InvalidQueryException {
		// cast(*TIME using time zone TIME COLUMN* as date) + dif
		renderExpression(builder, expr);
		// The expression is rendered three times: once as the base value, then twice inside
		// FROM_TZ with the zone id. Adding the offset's hours and minutes as intervals shifts the
		// value into that zone; an offset of +05:30 adds 5 hours and then 30 minutes.
		builder.append(" + NUMTODSINTERVAL(");
		builder.append("EXTRACT(");
		builder.append("TIMEZONE_HOUR FROM ");
		builder.append("FROM_TZ(");
		renderExpression(builder, expr);
		builder.append(", '").append(timeZoneId).append("'");
		builder.append(")");
		builder.append(")");
		builder.append(", 'HOUR'");
		builder.append(")");
		builder.append(" + NUMTODSINTERVAL(");
		builder.append("EXTRACT(");
		builder.append("TIMEZONE_MINUTE FROM ");
		builder.append("FROM_TZ(");
		renderExpression(builder, expr);
		builder.append(", '").append(timeZoneId).append("'");
		builder.append(")");
		builder.append(")");
		builder.append(", 'MINUTE'");
		builder.append(")");
	}

	@Override
	protected void renderDateDiffFunction(QueryStringBuilder builder, DatePartType type, SelectColumn expr1,
			SelectColumn expr2, String timeZoneId) throws InvalidQueryException {
		ExtendedFunction tempExpr1;
		ExtendedFunction tempExpr2;
		// Cases that write a complete expression clear this flag. The others write only a prefix
		// and rely on the PART(expr2) - PART(expr1) tail appended at the end; YEAR is that tail
		// alone.
		boolean ommitDefault = true;
		switch (type) {
		case DAY:
		case DAYOFYEAR:
		case WEEKDAY:
			//EXTRACT(DAY FROM expr2 - expr1)
			builder.append("EXTRACT(DAY FROM ");
			//dayofyear won't work when there are days ealier or latar than the day given, so we get the number of days instead
			renderExpression(builder, expr2);
			builder.append(" - ");
			renderExpression(builder, expr1);
			builder.append(')');
			ommitDefault = false;
			break;
		case WEEK:
			//CAST((TRUNC(expr2, 'YEAR') - TRUNC(expr1, 'YEAR')) / 7 AS number(10)) + WEEK(expr2) - WEEK(expr1)
			tempExpr1 = new ExtendedFunction("TRUNC");
			tempExpr1.addItem(expr1);
			tempExpr1.addItem(", 'YEAR'");
			tempExpr2 = new ExtendedFunction("TRUNC");
			tempExpr2.addItem(expr2);
			tempExpr2.addItem(", 'YEAR'");
			builder.append("CAST((");
			renderExpression(builder, tempExpr2);
			builder.append(" - ");
			renderExpression(builder, tempExpr1);
			builder.append(") / 7 AS number(10))");
			builder.append(" + ");
			break;
		case HOUR:
			//EXTRACT(DAY FROM (expr2 - expr1) * 24)
			builder.append("EXTRACT(DAY FROM ");
			builder.append('(');
			renderExpression(builder, expr2);
			builder.append(" - ");
			renderExpression(builder, expr1);
			builder.append(')');
			builder.append(" * 24)");
			ommitDefault = false;
			break;
		case MINUTE:
			//EXTRACT(DAY FROM (expr2 - expr1) * 1440)
			builder.append("EXTRACT(DAY FROM ");
			builder.append('(');
			renderExpression(builder, expr2);
			builder.append(" - ");
			renderExpression(builder, expr1);
			builder.append(')');
			builder.append(" * 1440)");
			ommitDefault = false;
			break;
		case SECOND:
			//EXTRACT(DAY FROM (expr2 - expr1) * 86400)
			builder.append("EXTRACT(DAY FROM ");
			builder.append('(');
			renderExpression(builder, expr2);
			builder.append(" - ");
			renderExpression(builder, expr1);
			builder.append(')');
			builder.append(" * 86400)");
			ommitDefault = false;
			break;
		case QUARTER:
			//((YEAR(expr2) - YEAR(expr1)) * 4) + QUARTER(expr2) - QUARTER(expr1))
			builder.append('(');
			// The recursive YEAR call renders only YEAR(expr2) - YEAR(expr1). For expr1 in month
			// 11 of one year and expr2 in month 2 of the next, MONTH gives (1) * 12 + 2 - 11 = 3.
			renderDateDiffFunction(builder, DatePartType.YEAR, expr1, expr2, timeZoneId);
			builder.append(')');
			builder.append(" * 4");
			builder.append(" + ");
			break;
		case MONTH:
			//((YEAR(expr2) - YEAR(expr1)) * 12) + MONTH(expr2) - MONTH(expr1))
			builder.append('(');
			renderDateDiffFunction(builder, DatePartType.YEAR, expr1, expr2, timeZoneId);
			builder.append(')');
			builder.append(" * 12");
			builder.append(" + ");
			break;
		case MILLISECOND:
			//(SECONDDIFF(expr1, expr2)) * 1000 + MILLISECOND(expr2) - MILLISECOND(expr1)
			builder.append('(');
			// Whole seconds from the SECOND case are scaled by 1000, and the tail adds the
			// difference of the 'FF3' millisecond parts.
			renderDateDiffFunction(builder, DatePartType.SECOND, expr1, expr2, timeZoneId);
			builder.append(')');
			builder.append(" * 1000");
			builder.append(" + ");
			break;
		case YEAR:
		default:
			break;
		}
		// The time zone is applied only in this part-difference tail; the direct subtraction cases
		// use the raw expressions.
		if (ommitDefault) {
			renderDatePartFunction(builder, type, expr2, timeZoneId);
			builder.append(" - ");
			renderDatePartFunction(builder, type, expr1, timeZoneId);
		}
	}

	@Override
	protected void renderCaseExpr(QueryStringBuilder builder, CaseExpr caseExpr) throws InvalidQueryException {
		// build example : CASE WHEN (workflowtask.Relationship = 1) THEN 'WorkFlowTask' ELSE 'StartEvent' END
		SelectColumn when;
		// With a switch expression this is a simple CASE; without one, each WHEN is a condition.
		if (caseExpr.getSwitchExpr() != null) {
			builder.append("CASE");
			if (caseExpr.getSwitchExpr() != null) {
				renderExpression(builder.append(' '), caseExpr.getSwitchExpr());
			}
			for (CaseExpr.WhenClause wc : caseExpr.getWhenClauses()) {
				when = wc.getWhenExpr();
				// A ValueUnknown is wrapped in TO_NCHAR only when its primitive type is String; a
				// ValueString is always wrapped, so string WHEN values render as
				// national-character strings.
				if (when instanceof ValueUnknown) {
					// wrap the string value in TO_NCHAR(...)
					if (((ValueUnknown) when).getPrimitiveType() == IMetaPrimitive.PrimitiveType.String) {
						ExtendedFunction function = new ExtendedFunction("TO_NCHAR");
						function.addItem(when);
						when = function;
					}
				} else if (when instanceof ValueString) {
					// wrap the string value in TO_NCHAR(...)
					ExtendedFunction function = new ExtendedFunction("TO_NCHAR");
					function.addItem(when);
					when = function;
				}
				renderExpression(builder.append(" WHEN "), when);
				renderExpression(builder.append(" THEN "), wc.getThenExpr());
			}
			if (caseExpr.getElseExpr() != null) {
				renderExpression(builder.append(" ELSE "), caseExpr.getElseExpr());
			}
			builder.append(" END");
		} else {
			builder.append("CASE");
			for (CaseExpr.WhenClause wc : caseExpr.getWhenClauses()) {
				when = wc.getWhenExpr();
				// The boolean's operator type is copied onto the new term, and its right side is
				// the true value, which renders as 1.
				if (when instanceof ValueBoolean) {
					// render boolean when condition: "expr = 1"
					WhereTerm whenTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					whenTerm.setOperatorType(when.getOperatorType());
					whenTerm.setLeftElementField(when);
					whenTerm.setRightElementField(ValueBoolean.getInstanceTrue());
					when = whenTerm;
				}
				renderExpression(builder.append(" WHEN "), when);
				renderExpression(builder.append(" THEN "), wc.getThenExpr());
			}
			// Without an ELSE expression no ELSE branch is written.
			if (caseExpr.getElseExpr() != null) {
				renderExpression(builder.append(" ELSE "), caseExpr.getElseExpr());
			}
			builder.append(" END");
		}
	}

	@Override
	protected void renderCastDataType(QueryStringBuilder builder, DataType dataType, Integer length,
			Integer precision, Integer scale) {

		// Casting to a string with no length uses nvarchar2(29); a string with a given length and
		// every other type go to the parent.
		if (dataType == DataType.STRING && length == null) {
			builder.append("nvarchar2(29)");
		} else {
			super.renderCastDataType(builder, dataType, length, precision, scale);
		}
	}

	@Override
	protected void renderOrderByTerms(final QueryStringBuilder builder, final OrderByTerms terms,
			boolean isDistinctQuery) throws InvalidQueryException {
		// The parent's ORDER BY loop is given a per-column renderer: an alias is preferred over
		// the expression. An NCLOB location is wrapped in dbms_lob.substr even when it is rendered
		// through its alias.
		renderOrderByTerms(builder, (builder1, column) -> {
			boolean useFunctionClob = false;
			if (column instanceof SelectorLocation) {
				SelectorLocation location = (SelectorLocation) column;
				useFunctionClob = hasNClob(location);
			}
			if (useFunctionClob) {
				builder1.append("dbms_lob.substr(");
			}
			if (column.getAlias() != null) {
				renderIdentifier(builder1, column.getAlias());
			}
			else {
				renderExpression((QueryStringBuilder) builder1, column);
			}
			if (useFunctionClob) {
				builder1.append(')');
			}
		}, terms, isDistinctQuery);
	}

	/**
	 * Renders the select columns as Oracle SELECT columns.
	 *
	 * In Oracle, NCLOB columns are wrapped in dbms_lob.substr
	 * for distinct queries to pass.
	 *
	 * Only used for distinct queries
	 *
	 * @throws InvalidQueryException
	 */
	private void renderOracleSelectColumns(QueryStringBuilder builder,
			SelectColumns selectColumns) throws InvalidQueryException {
		renderOracleSelectColumns(builder, selectColumns, false);
	}

	private void renderOracleSelectColumns(QueryStringBuilder builder,
			SelectColumns selectColumns, boolean useAskeyword) throws InvalidQueryException {

		// A null or empty list renders nothing; a comma goes before every column after the first.
		if (selectColumns != null && selectColumns.size() > 0) {

			renderOracleSelectColumn(builder, selectColumns.get(0), useAskeyword);

			for (int i = 1; i < selectColumns.size(); i++) {
				renderComa(builder);
				renderOracleSelectColumn(builder, selectColumns.get(i), useAskeyword);
			}
		}
	}

	private void renderOracleSelectColumn(QueryStringBuilder builder,
			SelectColumn selectColumn, boolean useAsKeyword) throws InvalidQueryException {

		if (selectColumn instanceof SelectorLocation ) {
			SelectorLocation specialColumn = (SelectorLocation) selectColumn;
			renderOracleExpression(builder, specialColumn);
		} else {
			renderExpression(builder, selectColumn);
		}

		// Check if the column must have an alias
		String temp = selectColumn.getAlias();
		// An empty alias is treated like a missing one here. In this class the only caller passes
		// useAsKeyword false, so no AS keyword is written.
		if(temp != null && !temp.equals("")) {
			builder.append(" ");
			if (useAsKeyword) {
				builder.append("AS ");
			}
			renderIdentifier(builder, selectColumn.getAlias());
		}
	}

	/**
	 * Renders a Selector location, wrapping NCLOB columns in dbms_lob.substr.
	 *
	 * @param selectColumn the SelectorLocation to render
	 * @param builder the query builder to use
	 */
	private void renderOracleExpression(QueryStringBuilder builder, SelectorLocation selectColumn) {

		boolean useFunctionClob = false;

		// Only NCLOB-like string columns are wrapped; every other location renders plainly.
		useFunctionClob = hasNClob(selectColumn);

		if (useFunctionClob) {
			builder.append("dbms_lob.substr(");
			renderExpression(builder, selectColumn);
			builder.append(')');
		} else {
			renderExpression(builder, selectColumn);
		}
	}
	private boolean hasNClob(SelectorLocation selectColumn) {
		// No metadata means false. A String column with length 4000 or length 0 counts as NCLOB,
		// while length 255 does not.
		IMetaPrimitive primitive = selectColumn.getMetaPrimitive();
		return primitive != null && IMetaPrimitive.PrimitiveType.String.equals(primitive.getType())
				&& (primitive.getLength() == 0 || primitive.getLength() > MAX_NVARCHAR2_LENGTH);
	}

	private void renderForUpdate(QueryStringBuilder builder) {
		// The leading space separates FOR UPDATE from the closing parenthesis of the IN list.
		builder.append(" FOR UPDATE");
	}

}
