/*
 * Holds an OQL CASE expression in a select list: an optional switch expression, an ordered list of
 * WHEN/THEN pairs and an optional ELSE. The result type is taken from the first THEN that is
 * neither null nor ValueNull, or else from the ELSE. Security column names are the union over
 * every sub-expression, and the result becomes null as soon as any sub-expression reports null.
 * toString renders the text, and clone copies each sub-expression.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CaseExpr implements SelectColumn, Cloneable {

	private String alias;

	private SelectColumn.OperatorType operatorType;

	private SelectColumn switchExpr;

	/**
	 * Pairs are kept in insertion order, which is also the order in which toString renders them.
	 */
	private List<WhenClause> whenClauses = new ArrayList<>();

	private SelectColumn elseExpr;

	public SelectColumn getSwitchExpr() {
		return switchExpr;
	}

	public CaseExpr setSwitchExpr(SelectColumn switchExpr) {
		this.switchExpr = switchExpr;
		return this;
	}

	public SelectColumn getElseExpr() {
		return elseExpr;
	}

	public CaseExpr setElseExpr(SelectColumn elseExpr) {
		this.elseExpr = elseExpr;
		return this;
	}

	public List<WhenClause> getWhenClauses() {
		return whenClauses;
	}

	public CaseExpr addWhen(SelectColumn whenExpr, SelectColumn thenExpr) {
		this.whenClauses.add(new WhenClause(whenExpr, thenExpr));
		return this;
	}

	@Override
	public String getAlias() {
		return this.alias;
	}

	@Override
	public String getUniqueName() {
		return this.alias;
	}

	@Override
	public SelectColumn.OperatorType getOperatorType() {
		return this.operatorType;
	}

	@Override
	public CaseExpr setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public CaseExpr setOperatorType(SelectColumn.OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// For example, WHEN a THEN NULL WHEN b THEN 'x' takes the type of 'x', because ValueNull
		// carries no usable type. When every THEN is null or ValueNull, the ELSE decides, and
		// without an ELSE the type is null.
		for (CaseExpr.WhenClause when : this.whenClauses) {
			if (when.getThenExpr() != null && !(when.getThenExpr() instanceof ValueNull)) {
				return when.getThenExpr().getPrimitiveType();
			}
		}
		if (this.elseExpr != null) {
			return this.elseExpr.getPrimitiveType();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.operatorType != null) {
			builder.append(this.operatorType);
			builder.append(' ');
		}
		builder.append("CASE");
		// A switch expression makes this the simple form, CASE s WHEN v THEN r; without one, each
		// WHEN is rendered as its own condition.
		if (this.getSwitchExpr() != null) {
			builder.append(' ').append(this.getSwitchExpr());
		}
		for (CaseExpr.WhenClause when : this.getWhenClauses()) {
			builder.append(" WHEN ").append(when.getWhenExpr());
			builder.append(" THEN ").append(when.getThenExpr());
		}
		if (this.getElseExpr() != null) {
			builder.append(" ELSE ").append(this.getElseExpr());
		}
		builder.append(" END");
		// Any non-null alias is printed, including an empty one.
		if (this.alias != null) {
			builder.append(" AS ").append(this.alias);
		}
		return builder.toString();
	}

	@Override
	public CaseExpr clone() {
		try {
			CaseExpr copy = (CaseExpr) super.clone();
			copy.switchExpr = (this.switchExpr == null ? null : this.switchExpr.clone());
			// A new list is built, so adding WHEN pairs to the copy does not change the original.
			copy.whenClauses = this.whenClauses.stream().map(CaseExpr.WhenClause::clone).collect(Collectors.toList());
			copy.elseExpr = (this.elseExpr == null ? null : this.elseExpr.clone());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inner class that pairs one condition or match value with its result.
	 */
	public class WhenClause implements Cloneable {

		private SelectColumn whenExpr;

		private SelectColumn thenExpr;

		public WhenClause(SelectColumn whenExpr, SelectColumn thenExpr) {
			this.whenExpr = whenExpr;
			this.thenExpr = thenExpr;
		}

		public SelectColumn getWhenExpr() {
			return whenExpr;
		}

		public WhenClause setWhenExpr(SelectColumn whenExpr) {
			this.whenExpr = whenExpr;
			return this;
		}

		public SelectColumn getThenExpr() {
			return thenExpr;
		}

		public WhenClause setThenExpr(SelectColumn thenExpr) {
			this.thenExpr = thenExpr;
			return this;
		}

		@Override
		protected WhenClause clone() {
			// Clones both expressions into a new pair.
			return new WhenClause(this.whenExpr.clone(), this.thenExpr.clone());
		}
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// Collects in order switch, WHEN/THEN pairs, then ELSE; the LinkedHashSet drops duplicates
		// and keeps first-seen order.
		Set<SelectColumnInfo> set = new LinkedHashSet<>();
		if (this.switchExpr != null) {
			Set<SelectColumnInfo> subSet = this.switchExpr.getSecurityColumnNames();
			// A null from any part makes the whole result null, and partial sets are discarded.
			if (subSet == null) {
				return null;
			}
			set.addAll(subSet);
		}
		for (WhenClause when : this.whenClauses) {
			if (when.getWhenExpr() != null) {
				Set<SelectColumnInfo> subSet = when.getWhenExpr().getSecurityColumnNames();
				if (subSet == null) {
					return null;
				}
				set.addAll(subSet);
			}
			if (when.getThenExpr() != null) {
				Set<SelectColumnInfo> subSet = when.getThenExpr().getSecurityColumnNames();
				if (subSet == null) {
					return null;
				}
				set.addAll(subSet);
			}
		}
		if (this.elseExpr != null) {
			Set<SelectColumnInfo> subSet = this.elseExpr.getSecurityColumnNames();
			if (subSet == null) {
				return null;
			}
			set.addAll(subSet);
		}
		return set;
	}

}
