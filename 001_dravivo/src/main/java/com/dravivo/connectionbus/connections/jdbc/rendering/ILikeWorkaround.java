package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

/**
 * LIKE rendering: the pattern is bound as a parameter followed by its escape clause, and where a
 * DBMS compares case-sensitively (useILikeWorkaround) both sides are upper-cased.
 */
public interface ILikeWorkaround {

	QueryStringBuilder render(SelectColumn column);

	default boolean isLike(WhereTerm whereTerm) {
		return WhereTerm.WhereTermOperatorType.LIKE.equals(whereTerm.getWhereTermOperatorType());
	}

	default boolean applyUpperOnExpr(QueryStringBuilder sb, SelectColumn expression) {
		if (expression == null)
			return false;
		sb.append("UPPER(");
		appendRendered(sb, expression);
		sb.append(')');
		return true;
	}

	default boolean applyUpperOnValue(QueryStringBuilder sb, SelectColumn value) {
		if (value == null)
			return false;
		sb.append("UPPER(");
		if (value instanceof ValueUnknown) {
			appendLikeParameter(sb, (ValueUnknown) value);
			sb.append(')').append(renderEscape());
		} else {
			appendRendered(sb, value);
			sb.append(')');
		}
		return true;
	}

	default void renderLikeExpression(QueryStringBuilder sb, ValueUnknown value) {
		appendLikeParameter(sb, value);
		sb.append(renderEscape());
	}

	/**
	 * The patterns come with '\' before a literal '%', '_' or '\'.
	 */
	default String renderEscape() {
		return " ESCAPE '\\'";
	}

	/**
	 * Escapes what else the DBMS reads as a wildcard in a pattern; the generic patterns need nothing.
	 */
	default String escapeValue(String value) {
		return value;
	}

	/**
	 * Appending a rendered part copies only its text, so its parameters are added after it.
	 */
	private void appendRendered(QueryStringBuilder sb, SelectColumn column) {
		QueryStringBuilder part = render(column);
		sb.append(part);
		part.getParameterValues().forEach(sb::addParameterValue);
	}

	private void appendLikeParameter(QueryStringBuilder sb, ValueUnknown value) {
		ValueUnknown parameter = value;
		if (value.getParameterValue() instanceof String)
			parameter = value.clone().setParameterValue(escapeValue((String) value.getParameterValue()));
		sb.append(parameter.toValueString());
		sb.addParameterValue(parameter);
	}
}
