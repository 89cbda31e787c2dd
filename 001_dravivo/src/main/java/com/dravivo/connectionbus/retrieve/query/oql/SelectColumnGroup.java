/*
 * Represents a column built from several child columns, optionally combined by an arithmetic
 * operator and named by an alias. Children come in through the constructor or add, and toString,
 * clone, equality and the security lookup all walk the same list in order. The group reports no
 * primitive type of its own and takes its unique name from the alias.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectColumnGroup implements SelectColumn, Iterable<SelectColumn>, Cloneable {

	private String alias;
	private List<SelectColumn> columns;
	private OperatorType operatorType;

	public SelectColumnGroup(SelectColumn... columns) {
		// Copies into an ArrayList because the fixed-size list from Arrays.asList would make add
		// throw UnsupportedOperationException.
		this.columns = new ArrayList<>(Arrays.<SelectColumn>asList(columns));
	}

	/**
	 * @return the alias of this group, or {@code null} if none has been given
	 */

	@Override
	public String getAlias() {
		return alias;
	}

	/**
	 * Without an alias this returns null, which SelectColumns.contains treats as never matching.
	 */
	public String getUniqueName() {
		return getAlias();
	}

	/**
	 * Provide a name for this group, to make future reference possible.
	 *
	 * @param alias the name to give this group
	 *
	 * @return the column group
	 */
	@Override
	public SelectColumnGroup setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	public SelectColumnGroup add(SelectColumn column) {
		columns.add(column);
		return this;
	}

	/**
	 * Returns the live list, so changes made through it alter this group.
	 */
	public List<SelectColumn> getColumns() {
		return columns;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SelectColumnGroup other = (SelectColumnGroup)obj;
		if (alias == null) {
			if (other.alias != null) {
				return false;
			}
		} else if (!alias.equals(other.alias)) {
			return false;
		}
		if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		} else if (!columns.equals(other.columns)) {
			return false;
		}
		if (operatorType != other.operatorType) {
			return false;
		}
		return true;
	}

	/**
	 * Puts the operator, then the children in parentheses separated by spaces, then the alias; an
	 * addition of a and b aliased s prints "+ (a b) AS s", and with no operator or alias it prints
	 * just "(a b)".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if (operatorType != null) {
			result.append(operatorType.toString());
			result.append(' ');
		}
		result.append('(');
		for (SelectColumn column : columns) {
			if (!first) {
				result.append(' ');

			} else {
				first = false;
			}
			result.append(column);
		}
		result.append(')');
		if (getAlias() != null) {
			result.append(" AS " + getAlias());
		}
		return result.toString();
	}

	@Override
	public SelectColumnGroup clone() {
		// Starts from an empty group and clones each child, so the copy shares no column objects
		// with this one.
		SelectColumnGroup clone = new SelectColumnGroup();
		clone.alias = this.alias;
		clone.operatorType = this.operatorType;
		for (SelectColumn term : this.columns) {
			clone.columns.add(term.clone());
		}
		return clone;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public SelectColumnGroup setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public Iterator<SelectColumn> iterator() {
		return columns.iterator();
	}

	public int size() {
		return columns.size();
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return null;
	}

	/**
	 * Merges the security names of the children in order, dropping duplicates; one child that
	 * cannot be protected (null) makes the whole group null, and a group with no children gives an
	 * empty set.
	 */
	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		//Collect all columnNames of columns in this group
		Set<SelectColumnInfo> result = new LinkedHashSet<>();
		if (columns != null) {
			for (SelectColumn column : columns) {
				Set<SelectColumnInfo> columnSecurityColumnNames = column.getSecurityColumnNames();
				if (columnSecurityColumnNames == null) {
					return null;
				} else {
					result.addAll(columnSecurityColumnNames);
				}
			}
		}
		return result;
	}

}
