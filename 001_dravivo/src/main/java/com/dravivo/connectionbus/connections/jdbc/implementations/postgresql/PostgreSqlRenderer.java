/*
 * Renders OQL select queries into PostgreSQL SQL text by overriding the generic OqlRenderer,
 * quoting identifiers with double quotes. A non-union query is built by calling, in a fixed order,
 * the renderers for the select list, from, joins, where, grouping, having, ordering, limit, offset
 * and lock clause. Union branches reuse that same path inside parentheses. The overrides swap in
 * PostgreSQL idioms: ILIKE for LIKE, text casts, boolean literals, integer-cast boolean
 * aggregates, numeric ROUND and nextval. Date part and date difference functions are built from
 * EXTRACT and date_trunc after shifting each value from UTC into the requested time zone, and
 * every result is cast to integer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

public class PostgreSqlRenderer extends OqlRenderer {

	public PostgreSqlRenderer(Mapper sqlDialect) {
		super('"', '"', sqlDialect);
	}

	@Override
	public void renderNonUnionQuery(QueryStringBuilder queryBuilder, SelectQuery query) throws InvalidQueryException {
		// Each step appends to the shared builder, so the call order here is the clause order in
		// the output.
		renderCleanQuery(query, queryBuilder);
		renderOrderBy(queryBuilder, query.getOrderByTerms());
		renderOrderByTerms(queryBuilder, query.getOrderByTerms());
		renderLimit(query, queryBuilder);
		renderOffset(query, queryBuilder);
		renderForUpdate(queryBuilder, query.getLockType());
	}

	private void renderLimit(SelectQuery query, QueryStringBuilder queryBuilder) {
		// A limit of zero or less means no LIMIT clause at all. The value is passed through
		// renderExpression as a ValueUnknown instead of being concatenated into the text.
		if (query.getLimit() > 0) {
			queryBuilder.append(" LIMIT ");
			super.renderExpression(queryBuilder, ValueUnknown.getInstanceWithValue(query.getLimit()));
		}
	}

	private void renderOffset(SelectQuery query, QueryStringBuilder queryBuilder) {
		if (query.getOffset() > 0) {
			queryBuilder.append(" OFFSET ");
			super.renderExpression(queryBuilder, ValueUnknown.getInstanceWithValue(query.getOffset()));
		}
	}

	private void renderCleanQuery(SelectQuery query, QueryStringBuilder queryBuilder) throws InvalidQueryException {
		renderSelect(queryBuilder, query.isDistinct());
		renderSelectColumns(queryBuilder, query.getSelectColumns(), true);

		// In PostgreSQL, when doing SELECT DISTINCT, sorted columns must also be included in select
		if (query.isDistinct() && query.getOrderByTerms() != null && query.getOrderByTerms().size() > 0) {
			OrderByTerms orderBy = query.getOrderByTerms();
			if (orderBy != null && orderBy.size() > 0) {
				SelectColumns missingSelectColumns = null;
				SelectColumns queryColumns = query.getSelectColumns();
				for (OrderByTerm orderByTerm : query.getOrderByTerms()) {
					SelectColumn orderColumn = orderByTerm.getField();
					if (!queryColumns.contains(orderColumn)) {
						if (missingSelectColumns == null)
							missingSelectColumns = new SelectColumns();
						missingSelectColumns.addColumns(orderColumn);
					}
				}
				if (missingSelectColumns != null) {
					renderComa(queryBuilder);
					renderSelectColumns(queryBuilder, missingSelectColumns, true);
				}
			}
		}


		renderFromClause(queryBuilder, query.getFrom());
		renderJoinClause(queryBuilder, query.getJoin());
		renderWhere(queryBuilder, query.getWhere()); 
		renderWhereClause(queryBuilder, query.getWhere());
		renderGroupBy(queryBuilder, query.getGroupColumns());
		renderGroupByTerms(queryBuilder, query.getGroupColumns());
		renderHaving(queryBuilder, query.getHaving()); 
		renderWhereClause(queryBuilder, query.getHaving());
	}

	@Override
	protected void renderOperator(QueryStringBuilder queryBuilder, WhereTerm.WhereTermOperatorType wop) {
		// Only LIKE is replaced; every other operator falls through to the generic rendering.
		switch (wop) {
		case LIKE:
			queryBuilder.append(
			// An ILIKE is case-insensitive and an LIKE is not.
				"ILIKE");
			break;
		default:
			super.renderOperator(queryBuilder, wop);
		}
	}

	@Override
	protected void renderExpression(QueryStringBuilder queryBuilder, AggregateExpr aggregate) throws InvalidQueryException {
		// PostgreSQL has no MIN or MAX for booleans, so the argument is cast to integer,
		// aggregated, and the result cast back to boolean. For example, true and false become 1
		// and 0, MAX gives 1, and the result is true. When DISTINCT is requested it goes inside
		// the aggregate, before the inner cast.
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(aggregate.getExpr().getPrimitiveType()) && (AggregateFunction.MIN.equals(aggregate.getAggregateFunction()) || AggregateFunction.MAX.equals(aggregate.getAggregateFunction()))) {
			queryBuilder.append("CAST(").append(aggregate.getAggregateFunction().toString()).append('(');

			if (aggregate.mustDistinctAggregate())
				queryBuilder.append("DISTINCT ");

			queryBuilder.append("CAST(");
			renderExpression(queryBuilder, aggregate.getExpr());
			queryBuilder.append(" AS ");
			renderCastDataType(queryBuilder, DataType.INTEGER);
			queryBuilder.append(")) AS ");

			renderCastDataType(queryBuilder, DataType.BOOLEAN);
			queryBuilder.append(')');
		} else {
			super.renderExpression(queryBuilder, aggregate);
		}
	}
	
	@Override
	protected void renderExpression(QueryStringBuilder queryBuilder, ValueBoolean valueBoolean) {

		// Booleans are written as the literal keywords TRUE and FALSE, not as 1 and 0.
		queryBuilder.append(valueBoolean.getValue() ? "TRUE" : "FALSE");

	}

	@Override
	protected boolean renderWhereTermLeftExpression(QueryStringBuilder queryBuilder, WhereTerm term)
			throws InvalidQueryException {

		boolean where = super.renderWhereTermLeftExpression(queryBuilder, term);

		// append a '::text' cast to the left operand of LIKE if it is
		// not a string

		if (WhereTerm.WhereTermOperatorType.LIKE.equals(term.getWhereTermOperatorType()) && term.getLeftElementField() instanceof SelectorLocation) {
			SelectorLocation selectorLocation = (SelectorLocation) term.getLeftElementField();

			IMetaPrimitive mp = selectorLocation.getMetaPrimitive();
			if (mp != null && !IMetaPrimitive.PrimitiveType.String.equals(mp.getType())) {
				queryBuilder.append("::text");
			}

		}
		return where;
	}

	@Override
	public void renderUnionMainPart(final QueryStringBuilder queryBuilder, final SelectQuery query) throws InvalidQueryException {
		// Unlike renderNonUnionQuery, offset and limit are concatenated here as plain numbers,
		// each only when greater than zero, and OFFSET is written before LIMIT.
		renderOrderBy(queryBuilder, query.getOrderByTerms());

		renderOrderByTerms(queryBuilder, query.getOrderByTerms());

		if (query.getOffset() > 0) {
			queryBuilder.append(" OFFSET " + query.getOffset());
		}

		if (query.getLimit() > 0) {
			queryBuilder.append(" LIMIT " + query.getLimit());
		}
	}

	@Override
	public void renderUnionQueryPart(final QueryStringBuilder queryBuilder, final SelectQuery query) throws InvalidQueryException {
		// The parentheses let each branch keep its own ordering, limit and lock clause inside the
		// union.
		queryBuilder.append('(');
		renderNonUnionQuery(queryBuilder, query);
		queryBuilder.append(')');
	}
	
	@Override
	protected void renderExtendedFunction(QueryStringBuilder queryBuilder, ExtendedFunction function) throws InvalidQueryException {
		// Just exchange the name nextvalue with nextval to be consistent with postgreSQL
		if("nextvalue".equals(function.getFunctionName()))
			function.setFunctionName("nextval");
		
		super.renderExtendedFunction(queryBuilder, function);
	}

	@Override
	protected void renderRoundFunction(QueryStringBuilder queryBuilder, final ExtendedFunction function)
			throws InvalidQueryException {
		queryBuilder.append("ROUND(");

		SelectColumn number = null;
		SelectColumn round = null;
		int elementCount = 0;
		// The first SelectColumn argument is the number and each later one overwrites round, so
		// with three arguments the third supplies the digits. Elements that are not SelectColumns
		// are skipped.
		for (Object obj : function) {
			if (obj instanceof SelectColumn) {
				if (elementCount++ == 0) {
					number = (SelectColumn) obj;
				} else {
					round = (SelectColumn) obj;
				}
			}
		}

		renderExpression(queryBuilder, number);
		// The ::numeric cast matters because PostgreSQL's two-argument ROUND takes numeric, not
		// double precision; the output looks like ROUND(x::numeric, CAST(2 AS INT)).
		queryBuilder.append("::numeric, ");
		queryBuilder.append("CAST(");
		renderExpression(queryBuilder, round);
		queryBuilder.append(" AS INT)");
		queryBuilder.append(')');
	}

	@Override
	protected void renderDatePartFunction(QueryStringBuilder queryBuilder, DatePartType datePartType,
			SelectColumn parameter, String timeZone) throws InvalidQueryException {
		// The whole expression is wrapped as (...)::integer, so every date part comes back as an
		// integer.
		queryBuilder.append('(');
		switch (datePartType) {
		case YEAR:
			appendDateExtractPart(queryBuilder, "YEAR", parameter, timeZone);
			break;
		case QUARTER:
			appendDateExtractPart(queryBuilder, "QUARTER", parameter, timeZone);
			break;
		case MONTH:
			appendDateExtractPart(queryBuilder, "MONTH", parameter, timeZone);
			break;
		case DAYOFYEAR:
			appendDateExtractPart(queryBuilder, "DOY", parameter, timeZone);
			break;
		case DAY:
			appendDateExtractPart(queryBuilder, "DAY", parameter, timeZone);
			break;
		case WEEK:
			appendDateExtractPart(queryBuilder, "WEEK", parameter, timeZone);
			break;
		case WEEKDAY:
			appendDateExtractPart(queryBuilder, "DOW", parameter, timeZone);
			queryBuilder.append(" + 1"); // DOW is 0-based, weekdays start at 1
			break;
		case HOUR:
			appendDateExtractPart(queryBuilder, "HOUR", parameter, timeZone);
			break;
		case MINUTE:
			appendDateExtractPart(queryBuilder, "MINUTE", parameter, timeZone);
			break;
		case SECOND:
			// EXTRACT SECOND includes the fraction, so 12.345 seconds is floored to 12.
			queryBuilder.append("floor(");
			appendDateExtractPart(queryBuilder, "SECOND", parameter, timeZone);
			queryBuilder.append(')');
			break;
		case MILLISECOND:
			// MILLISECONDS counts the whole seconds field in milliseconds. At 12.345 seconds it
			// yields 12345, minus floor(12.345) * 1000 = 12000, which gives 345.
			appendDateExtractPart(queryBuilder, "MILLISECONDS", parameter, timeZone);
			queryBuilder.append(" - (");
				queryBuilder.append("floor(");
				appendDateExtractPart(queryBuilder, "SECOND", parameter, timeZone);
				queryBuilder.append(')');
			queryBuilder.append(" * 1000)");
			break;
		}// end switch datePart
		queryBuilder.append(")::integer");
	}// end renderDatePartFunction

	private void appendDateExtractPart(QueryStringBuilder queryBuilder, String datePart, SelectColumn parameter, String timeZone) throws InvalidQueryException {
		queryBuilder.append("EXTRACT(");
		queryBuilder.append(datePart);
		queryBuilder.append(" FROM ");
		renderExpression(queryBuilder, parameter);
		// For non-selector-locations do a timestamp cast before the time zone
		// conversion.
		if (!(parameter instanceof SelectorLocation))
			queryBuilder.append("::timestamp");

		// The value is read as UTC and then converted to local time in timeZone, which is inserted
		// as a quoted literal.
		queryBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");
		queryBuilder.append(')');
	}
	
	@Override
	protected void renderDateDiffFunction(QueryStringBuilder queryBuilder, DatePartType datePartType,
			SelectColumn startDate, SelectColumn endDate, String timeZone) throws InvalidQueryException {
		// Each unit is computed as the difference at the next coarser unit, scaled to this unit,
		// plus the difference of this unit's own field, all cast to integer. YEAR is only the
		// difference of the year fields. For QUARTER, a start in the fourth quarter and an end in
		// the first quarter of the next year give 1 * 4 + (1 - 4) = 1.
		queryBuilder.append('(');
		boolean addLastDiff = true;
		switch (datePartType) {
		case YEAR:
			break;
		case QUARTER:
			queryBuilder.append('(');
			renderDateDiffFunction(queryBuilder, DatePartType.YEAR, startDate, endDate, timeZone);
			queryBuilder.append(')');
			queryBuilder.append(" * 4");
			queryBuilder.append(" + ");
			break;
		case MONTH:
			queryBuilder.append('(');
			renderDateDiffFunction(queryBuilder, DatePartType.YEAR, startDate, endDate, timeZone);
			queryBuilder.append(')');
			queryBuilder.append(" * 12");
			queryBuilder.append(" + ");
			break;
		case DAYOFYEAR:
		case DAY:
		case WEEKDAY:
			// Days are counted between the month-truncated dates and then corrected by the
			// day-of-month difference, so the generic last difference is switched off. From the
			// 28th of a 30-day month to the 3rd of the next, 2592000 / 86400 = 30, plus (3 - 28),
			// gives 5. DAYOFYEAR and WEEKDAY share this day count.
			renderEpochInterval(queryBuilder, DatePartType.MONTH, startDate, endDate, timeZone);

			queryBuilder.append(" / (3600 * 24)");
			queryBuilder.append(" + ");

			// Get the difference in days from the day of the month for the start and end dates
			renderDatePartFunction(queryBuilder, DatePartType.DAY, endDate, timeZone);
			queryBuilder.append(" - ");
			renderDatePartFunction(queryBuilder, DatePartType.DAY, startDate, timeZone);
			addLastDiff = false;
			break;
		case WEEK:
			renderEpochInterval(queryBuilder, DatePartType.YEAR, startDate, endDate, timeZone);

			// This counts whole weeks between the year-truncated dates, then adds the difference
			// of the week fields.
			queryBuilder.append(" / (3600 * 24 * 7)");
			queryBuilder.append(" + ");
			break;
		case HOUR:
			// Get the epoch interval in full days
			renderEpochInterval(queryBuilder, DatePartType.DAY, startDate, endDate, timeZone);

			// For example, 23:00 to 01:00 the next day gives 86400 / 3600 = 24, plus (1 - 23),
			// which is 2.
			queryBuilder.append(" / 3600");
			queryBuilder.append(" + ");
			break;
		case MINUTE:
			// Get the epoch interval in full hours
			renderEpochInterval(queryBuilder, DatePartType.HOUR, startDate, endDate, timeZone);

			queryBuilder.append(" / 60");
			queryBuilder.append(" + ");
			break;
		case SECOND:
			// Get the epoch interval in full minutes
			renderEpochInterval(queryBuilder, DatePartType.MINUTE, startDate, endDate, timeZone);

			// The minute-truncated interval is already in seconds, so no divisor is applied.
			queryBuilder.append(" + ");
			break;
		case MILLISECOND:
			// Get the number of seconds
			queryBuilder.append('(');
			renderDateDiffFunction(queryBuilder, DatePartType.SECOND, startDate, endDate, timeZone);
			queryBuilder.append(')');

			// The millisecond field difference is added after scaling the second count, so 2
			// seconds and 345 - 100 ms give 2000 + 245.
			queryBuilder.append(" * 1000");
			queryBuilder.append(" + ");
			break;
		}// end switch
		
		// Get the difference between the time parts, with the larger parts already truncated by the epoch interval
		if(addLastDiff) {
			renderDatePartFunction(queryBuilder, datePartType, endDate, timeZone);
			queryBuilder.append(" - ");
			renderDatePartFunction(queryBuilder, datePartType, startDate, timeZone);
		}
		
		queryBuilder.append(")::integer");
	}// end renderDateDiffFunction

	private void renderEpochInterval(QueryStringBuilder queryBuilder, DatePartType datePartType,
			SelectColumn startDate, SelectColumn endDate, String timeZone) throws InvalidQueryException {
		// Only year through second are accepted, and any other part throws. The result is the
		// epoch seconds between both dates after each is shifted from UTC into the zone and
		// truncated to that part; day truncation of two times on consecutive days gives 86400.
		String part = null;
		switch (datePartType) {
		case YEAR:	part = "year";	break;
		case MONTH:	part = "month";	break;
		case DAY:	part = "day";	break;
		case HOUR:	part = "hour";	break;
		case MINUTE:part = "minute";break;
		case SECOND:part = "second";break;
		default:
			throw new ConnectionBusRuntimeException("Incorrect epoch interval type: " + datePartType);
		}

		queryBuilder.append("EXTRACT(");
		queryBuilder.append("epoch");
		queryBuilder.append(" FROM ");
		queryBuilder.append("date_trunc('").append(part).append("', ");
		renderExpression(queryBuilder, endDate);
		queryBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");
		queryBuilder.append(')');
		queryBuilder.append(" - ");
		queryBuilder.append("date_trunc('").append(part).append("', ");
		renderExpression(queryBuilder, startDate);
		queryBuilder.append(" AT TIME ZONE 'UTC' AT TIME ZONE '" + timeZone + "'");
		queryBuilder.append(')');
		queryBuilder.append(')');
	}

	private void renderForUpdate(QueryStringBuilder queryBuilder, GetRequest.LockType lockType) {
		// Only lock types that skip locks produce FOR UPDATE SKIP LOCKED, which leaves out rows
		// locked by other transactions. Other lock types add nothing.
		if(lockType.skipsLocksIfPossible())
			queryBuilder.append(" FOR UPDATE SKIP LOCKED");
	}

}// end class
