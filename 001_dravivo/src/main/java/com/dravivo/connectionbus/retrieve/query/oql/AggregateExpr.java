/*
 * Holds one aggregate call in an OQL select list: a function applied to a single select
 * expression, with an optional DISTINCT, alias and operator prefix. The result type comes from the
 * function, or from the wrapped expression. toString renders the OQL text, for example
 * "SUM(DISTINCT x) AS total". Security column names are either set explicitly or taken from the
 * wrapped expression.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class AggregateExpr implements SelectColumn, Cloneable {

	private boolean distinctAggregate;

	private SelectColumn expr;

	private AggregateFunction aggregateFunction;

	private String alias;

	private OperatorType operatorType;

	/**
	 * Null means the security columns come from expr, and setAccessToAll stores EMPTY_SET instead.
	 */
	private Set<SelectColumnInfo> selectColumnInfos;

	public AggregateExpr(AggregateFunction aggregateFunction, SelectColumn expr) {
		this.aggregateFunction = aggregateFunction;
		this.expr = expr;
	}

	public SelectColumn getExpr() {
		return expr;
	}

	public AggregateExpr setExpr(SelectColumn expr) {
		this.expr = expr;
		return this;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public AggregateExpr setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
		return this;
	}

	public final boolean mustDistinctAggregate() {
		return distinctAggregate;
	}

	public final AggregateExpr setDistinctAggregate(boolean distinctAggregate) {
		this.distinctAggregate = distinctAggregate;
		return this;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getUniqueName() {
		// The alias doubles as the unique name, so it is null while no alias is set.
		return alias;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public AggregateExpr setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public AggregateExpr setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// COUNT always yields Long, whatever the argument type; for example, COUNT over a String
		// column is Long. Every other function takes the expression's type, so SUM over a Decimal
		// stays Decimal.
		if (AggregateFunction.COUNT.equals(aggregateFunction)) {
			return IMetaPrimitive.PrimitiveType.Long;
		} else if (this.expr != null) {
			return this.expr.getPrimitiveType();
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.operatorType != null) {
			builder.append(this.operatorType);
			builder.append(' ');
		}
		builder.append(this.aggregateFunction);
		builder.append('(');
		if (this.distinctAggregate) {
			builder.append("DISTINCT ");
		}
		builder.append(this.expr);
		builder.append(')');
		// An empty alias is treated like no alias, and no AS is printed.
		if ((this.getAlias() != null) && (!this.getAlias().equals(""))) {
			builder.append(" AS ");
			builder.append(this.getAlias());
		}
		return builder.toString();
	}

	@Override
	public AggregateExpr clone() {
		try {
			AggregateExpr copy = (AggregateExpr) super.clone();
			// The copy gets its own clone of expr, while the alias, the function and the security
			// set stay shared with the original.
			copy.expr = this.expr.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, because the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		if (this.selectColumnInfos != null) {
			return this.selectColumnInfos;
		}
		// An explicit set wins, including the empty one set by setAccessToAll. Only a null value
		// falls through to expr.
		return this.expr.getSecurityColumnNames();
	}

	public AggregateExpr setSecurityColumnNames(SelectColumnInfo... selectColumnInfos) {
		// A null array leaves the current value as it is. Duplicates are collapsed, and the given
		// order is kept.
		if (selectColumnInfos != null) {
			this.selectColumnInfos = new LinkedHashSet<>(selectColumnInfos.length);
			for (SelectColumnInfo selectColumnInfo : selectColumnInfos) {
				this.selectColumnInfos.add(selectColumnInfo);
			}
		}
		return this;
	}

	public AggregateExpr setAccessToAll() {
		this.selectColumnInfos = EMPTY_SET;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AggregateExpr that = (AggregateExpr) obj;
		return Objects.equals(distinctAggregate, that.distinctAggregate) &&
				Objects.equals(expr, that.expr) &&
				Objects.equals(aggregateFunction, that.aggregateFunction) &&
				Objects.equals(alias, that.alias) &&
				Objects.equals(operatorType, that.operatorType) &&
				Location.equalSecurityColumnNames(selectColumnInfos, that.selectColumnInfos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(distinctAggregate, expr, aggregateFunction, alias, operatorType, selectColumnInfos);
	}

}
