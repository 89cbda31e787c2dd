/*
 * Base for literal operands in a query. It keeps an optional alias and operator type for every
 * literal kind, while each subclass supplies its body text, value text, clone and primitive type.
 * toString wraps the subclass body with the operator prefix and the alias suffix. Subclass equals
 * methods call this equals first, which rejects other classes, so their casts cannot fail.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.Set;

public abstract class Value implements SelectColumn, Cloneable {

	private String alias;

	private SelectColumn.OperatorType operatorType;

	public abstract Value clone();

	@Override
	public String getAlias() {
		return alias;
	}

	public Value setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * The alias doubles as the unique name, so an unaliased value has a null unique name.
	 */
	@Override
	public String getUniqueName() {
		return getAlias();
	}

	/**
	 * Subclasses return the bare value text, without operator prefix or alias.
	 */
	public abstract String toValueString();

	protected abstract void toString(StringBuilder sb);

	/**
	 * A ValueInt of 5 with alias "n" prints "5 AS n"; when an operator type is set, its text and a
	 * space come first.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		if (operatorType != null) {
			sb.append(operatorType.toString());
			sb.append(' ');
		}

		toString(sb);

		if (getAlias() != null) {
			sb.append(" AS ");
			sb.append(getAlias());
		}
		return sb.toString();
	}

	/**
	 * Writes alias and operator type straight into the target's fields, bypassing the setters that
	 * ValueUnknown overrides to throw when read-only.
	 */
	protected void copyTo(final Value target) {
		target.copyValuesFrom(this);
	}

	protected Value copyValuesFrom(final Value source) {
		alias = source.alias;
		operatorType = source.operatorType;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Value other = (Value) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	@Override
	public SelectColumn.OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public Value setOperatorType(final SelectColumn.OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	/**
	 * Literal values name no columns here, so the EMPTY_SET constant is returned.
	 */
	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		return EMPTY_SET;
	}
}
