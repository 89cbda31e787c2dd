/*
 * Renders OQL select queries as MySQL SQL text on top of the shared OqlRenderer, overriding the
 * dialect-specific pieces. A non-union query is assembled in a fixed order: select list, from,
 * joins, where, group by, having, order by, LIMIT and an optional FOR UPDATE. Union parts reuse
 * that path wrapped in parentheses, and the union as a whole gets its own order by and limit. Date
 * extraction and date differences map OQL date parts onto EXTRACT, TIMESTAMPDIFF and related MySQL
 * functions. A class-wide flag decides whether extracted dates are first shifted from UTC with
 * CONVERT_TZ.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql;

import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.OqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

public class MySqlRenderer extends OqlRenderer {
	/**
	 * Static, so one setHasTimeZoneInfo call changes date rendering for every instance; while
	 * false, dates are extracted as stored with no CONVERT_TZ.
	 */
	private static boolean hasTimeZoneInfo = false;
	
	private MappingConstants mappingConstants;
	
	public MySqlRenderer(Mapper mapper) {
		// Backticks are passed as the two delimiters the base renderer places around names.
		super('`', '`', mapper);
		mappingConstants = new MappingConstants(mapper);
	}
	
	@Override
	public void renderNonUnionQuery(QueryStringBuilder result, SelectQuery query) throws InvalidQueryException {
		renderCleanQuery(query, result);
		renderOrderBy(result, query.getOrderByTerms());
		renderOrderByTerms(result, query.getOrderByTerms());
		renderLimitClause(result, query);
		renderForUpdate(result, query.getLockType());
	}

	/**
	 * MySQL's "LIMIT offset, count" form needs a count whenever an offset is given, so
	 * Long.MAX_VALUE stands in for no limit; offset 20 with limit 0 renders as offset 20 and count
	 * 9223372036854775807, and with both zero nothing is appended.
	 */
	private void renderLimitClause(QueryStringBuilder result, SelectQuery query) {
		if ((query.getLimit() > 0) || (query.getOffset() > 0)) {
			result.append(" LIMIT ");
			if (query.getOffset() > 0) {
				super.renderExpression(result, ValueUnknown.getInstanceWithValue(query.getOffset()));
				result.append(", "); 
			}
			if (query.getLimit() > 0) {
				super.renderExpression(result, ValueUnknown.getInstanceWithValue(query.getLimit()));
			} else {
				super.renderExpression(result, ValueUnknown.getInstanceWithValue(Long.MAX_VALUE));
			}
		}
	}

	private void renderCleanQuery(SelectQuery query, QueryStringBuilder result) throws InvalidQueryException {
		renderSelect(result, query.isDistinct());
		renderSelectColumns(result, query.getSelectColumns(), true);
		// For a DISTINCT query, any order-by field missing from the select list is added to it,
		// after a comma; e.g. SELECT DISTINCT a ordered by b is rendered with select list a, b.
		if (query.isDistinct() && query.getOrderByTerms() != null) {
		    if (query.getOrderByTerms().size() > 0) {
		        OrderByTerms orderByTerms = query.getOrderByTerms();
		        if (orderByTerms != null && orderByTerms.size() > 0) {
		            SelectColumns restColumns = null;
		            SelectColumns selected = query.getSelectColumns();
		            for (OrderByTerm orderByTerm : query.getOrderByTerms()) {
		              SelectColumn field = orderByTerm.getField();
	                  if (!selected.contains(field)) {
	                	// The extra column list is created lazily, so when every order-by field is
	                	// already selected no comma or extra columns are written.
	                	if (restColumns == null) restColumns = new SelectColumns();
	                    restColumns.addColumns(field);
	                  }
		            }
		            if (restColumns != null) {
  		              renderComa(result);
		              renderSelectColumns(result, restColumns, true);
		            }
		        }
		    }
		}
		renderFromClause(result, query.getFrom());
		renderJoinClause(result, query.getJoin());
		renderWhere(result,  query.getWhere());
		renderWhereClause(result,  query.getWhere());
		renderGroupBy(result, query.getGroupColumns());
		renderGroupByTerms(result, query.getGroupColumns());
		renderHaving(result, query.getHaving());
		renderWhereClause(result, query.getHaving());
	}

	@Override
	public void renderUnionMainPart(QueryStringBuilder unionBuilder, SelectQuery query) throws InvalidQueryException {
		renderOrderBy(unionBuilder, query.getOrderByTerms());
		renderOrderByTerms(unionBuilder, query.getOrderByTerms());
		renderLimitClause(unionBuilder, query);
	}

	@Override
	public void renderUnionQueryPart(QueryStringBuilder unionBuilder, SelectQuery queryPart) throws InvalidQueryException {
		// Each part carries its own ORDER BY, LIMIT and FOR UPDATE from renderNonUnionQuery, and
		// the parentheses keep those clauses scoped to that part.
		unionBuilder.append('(');
		renderNonUnionQuery(unionBuilder, queryPart);
		unionBuilder.append(')');
	}

	@Override
	//next value for id -> last_value+1
	protected void renderExtendedFunction(QueryStringBuilder result, ExtendedFunction ef) throws InvalidQueryException {
		if ("nextvalue".equals(ef.getFunctionName())) {
			// Whatever was rendered into the builder so far is discarded; the whole statement is
			// replaced by this UPDATE plus SELECT pair.
			result.clear();
			//concurrent is possible
			result.append(String.format("UPDATE `%s`", mappingConstants.getSequence()));
			// The %1$s reuses the current-value column name, giving "SET `c` = last_insert_id(`c`
			// + 1)"; last_insert_id(expr) stores the new value for this connection so the
			// following SELECT last_insert_id() returns it.
			result.append(String.format(" SET `%s` = last_insert_id(`%1$s` + 1)", mappingConstants.getSequenceCurrentValue()));			
			result.append(String.format(" WHERE `%s` = ", mappingConstants.getSequenceName()));
			// Only the first argument is read, and it must be a ValueString naming the sequence
			// row, or the cast fails.
			this.renderExpression(result, (ValueString)ef.getSelectColumnsIterator().next());
			result.append(";"); 
			result.append(" SELECT last_insert_id();");
			// The UPDATE yields no rows, so the builder is marked with position 1, where the
			// SELECT last_insert_id() result comes from.
			result.setResultSetPosition(1);
		} else 
			super.renderExtendedFunction(result, ef);
	}

	@Override
	protected void renderDatePartFunction(QueryStringBuilder result, DatePartType datePartType, SelectColumn dateColumn, String utcTimeZone) throws InvalidQueryException {
		switch(datePartType){
		case YEAR:
			result.append("");
			appendDateExtractPart(result, "YEAR", dateColumn, utcTimeZone);
			break;
		case QUARTER:
			appendDateExtractPart(result, "QUARTER", dateColumn, utcTimeZone);
			break;
		case MONTH:
			appendDateExtractPart(result, "MONTH", dateColumn, utcTimeZone);
			break;
		// DAYOFYEAR, WEEK and WEEKDAY render the column directly, so unlike the EXTRACT cases they
		// never pass through the CONVERT_TZ time zone shift.
		case DAYOFYEAR:
			result.append("DAYOFYEAR(");
			renderExpression(result, dateColumn);
			result.append(")");
			break;
		case DAY:
			appendDateExtractPart(result, "DAY", dateColumn, utcTimeZone);
			break;
		case WEEK:
			result.append("WEEKOFYEAR(");
			renderExpression(result, dateColumn);
			result.append(")");
			break;
		case WEEKDAY:
			result.append("DAYOFWEEK(");
			renderExpression(result, dateColumn);
			result.append(")");
			break;
		case HOUR:
			appendDateExtractPart(result, "HOUR", dateColumn, utcTimeZone);
			break;
		case MINUTE:
			appendDateExtractPart(result, "MINUTE", dateColumn, utcTimeZone);
			break;
		case SECOND:
			appendDateExtractPart(result, "SECOND", dateColumn, utcTimeZone);
			break;
		case MILLISECOND:
			// EXTRACT(MICROSECOND ...) gives only the fractional second in microseconds, so it is
			// divided by 1000 and cast to an integer; 123456 becomes 123.
			result.append("CAST(");
			appendDateExtractPart(result, "MICROSECOND", dateColumn, utcTimeZone);
			result.append(" / 1000 AS SIGNED)");
			break;
		default: 
			throw new ConnectionBusRuntimeException("Unknown date part type "+datePartType);
		}
	}
	
	private void appendDateExtractPart(QueryStringBuilder result, String datePartType, SelectColumn dateColumn, String timeZone) throws InvalidQueryException {
		result.append("EXTRACT(");
		result.append(datePartType);
		result.append(" FROM ");
		renderDateAsDateWithTimeZone(result, dateColumn, timeZone);
		result.append(')');
	}

	/**
	 * With the flag set this renders CONVERT_TZ(column, 'UTC', 'zone'), reading the stored value
	 * as UTC and shifting it into the requested zone; the zone string is inserted between quotes
	 * as given.
	 */
	private void renderDateAsDateWithTimeZone(QueryStringBuilder result, SelectColumn dateColumn, String timeZone) throws InvalidQueryException {
		if (hasTimeZoneInfo) {
			//test call: SELECT CONVERT_TZ('2004-01-01 12:00:00', 'UTC', 'Europe/Rome')
			result.append("CONVERT_TZ(");
		}
		renderExpression(result, dateColumn);
		if (hasTimeZoneInfo) {
			renderComa(result);
			String utcTimeZone = "UTC";
			result.append("'").append(utcTimeZone).append("'");
			renderComa(result);
			result.append("'").append(timeZone).append("')");
		}
	}
	
	@Override
	protected void renderDateDiffFunction(QueryStringBuilder result, DatePartType datePartType, SelectColumn dateColumn1, SelectColumn dateColumn2, String timeZone) throws InvalidQueryException {
		switch(datePartType){
		case YEAR:
			renderDateDiffFunction(result, "YEAR", dateColumn1, dateColumn2);
			break;
		case QUARTER:
			renderDateDiffFunction(result, "QUARTER", dateColumn1, dateColumn2);
			break;
		case MONTH:
			renderDateDiffFunction(result, "MONTH", dateColumn1, dateColumn2);
			break;
		case DAY:
		case DAYOFYEAR:
		case WEEKDAY:
			renderDateDiffFunction(result, "DAY", dateColumn1, dateColumn2);
			break;
		case WEEK:
			renderDateDiffFunction(result, "WEEK", dateColumn1, dateColumn2);
			break;
		case HOUR:
			renderDateDiffFunction(result, "HOUR", dateColumn1, dateColumn2);
			break;
		case MINUTE:
			renderDateDiffFunction(result, "MINUTE", dateColumn1, dateColumn2);
			break;
		case SECOND:
			renderDateDiffFunction(result, "SECOND", dateColumn1, dateColumn2);
			break;
		case MILLISECOND:
			result.append("CAST(");
			renderDateDiffFunction(result, "MICROSECOND", dateColumn1, dateColumn2);
			result.append(" / 1000 AS SIGNED)");
			break;
		default: 
			throw new ConnectionBusRuntimeException("Unknown date part type "+datePartType);
		}		
	}

	private void renderDateDiffFunction(QueryStringBuilder result, String datePartType, SelectColumn dateColumn1, SelectColumn dateColumn2) {
		// TIMESTAMPDIFF(unit, a, b) counts b minus a in whole units, so dateColumn1 is the start
		// and dateColumn2 the end.
		result.append("TIMESTAMPDIFF(").append(datePartType).append(", ");
		renderExpression(result, dateColumn1);
		result.append(", ");
		renderExpression(result, dateColumn2);
		result.append(')');		
	}
	
	@Override
	protected void renderCastDataType(QueryStringBuilder result, DataType dataType, Integer size, Integer precision, Integer scale) {
		switch(dataType) {
		case STRING:
			// CHAR takes a length only when a size is given; integral and boolean types all cast
			// to SIGNED, and FLOAT is rendered by the base class as DECIMAL.
			result.append("CHAR");
			if (size != null) result.append("("+size+")");
			break;
		case BOOLEAN:
		case INTEGER:
		case LONG:
			result.append("SIGNED");
			break;
		case FLOAT:
		case DECIMAL:
			super.renderCastDataType(result, DataType.DECIMAL, size, precision, scale);
			break;
		case DATETIME: 
			super.renderCastDataType(result, dataType, size, precision, scale);
			break;
		default: 
			throw new ConnectionBusRuntimeException("Unknown primitive type "+dataType);
		}
	}
	
	@Override
	protected void renderLengthFunctionName(QueryStringBuilder result) {
		// CHAR_LENGTH counts characters rather than bytes, so multi-byte strings report their
		// character count.
		result.append("CHAR_LENGTH");
	}
	
	@Override
	protected void renderExpression(QueryStringBuilder result, ValueBoolean value) {
		result.append(value.getValue() ? "TRUE" : "FALSE");
	}
	
	@Override
	public String renderEscape() {
		return "";
	}
	
	private void renderForUpdate(QueryStringBuilder result, GetRequest.LockType lockType) {
		// FOR UPDATE is appended only when the lock type's skipsLocksIfPossible returns true.
		if (lockType.skipsLocksIfPossible()) {
			result.append(" FOR UPDATE");
		}
	}
	
	public static void setHasTimeZoneInfo(boolean value) {
		hasTimeZoneInfo = value;
	}
	
}
