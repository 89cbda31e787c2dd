/*
 * Wraps a SelectQuery so it can act as a select column or as a from-clause element. It renders as
 * an optional operator prefix, the query in parentheses and an optional " AS alias". The alias
 * serves as its unique name and must be set for that lookup to succeed. Cloning deep-copies the
 * inner query through SelectQuery.clone(sq, rq), which passes the search and replacement queries
 * on to the where clause. Security column info is gathered from every select column of the inner
 * query, and the result is null as soon as any single column has none.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
* Sub query (e.g.):
*  SELECT year, avg_amount
*  FROM   (
*          SELECT year, AVG(amount) avg_amount
*          FROM   example_table
*          GROUP BY year
*         )
*  WHERE  avg_amount > 15
*/
public class SubQuery implements SelectColumn, FromClauseElement, Cloneable {

	private SelectQuery query;
	private String alias;
	private SelectColumn.OperatorType operatorType;

	public SubQuery(final SelectQuery query) {
		this.query = query;
	}

	public SelectQuery getQuery() {
		return query;
	}

	public SubQuery setQuery(final SelectQuery query) {
		this.query = query;
		return this;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public SubQuery setAlias(final String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.alias == null) ? 0 : this.alias.hashCode());
		result = prime * result + ((this.operatorType == null) ? 0 : this.operatorType.hashCode());
		result = prime * result + ((this.query == null) ? 0 : this.query.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SubQuery other = (SubQuery) obj;
		if (this.alias == null) {
			if (other.alias != null) {
				return false;
			}
		} else if (!this.alias.equals(other.alias)) {
			return false;
		}
		// The operator type is compared with != rather than equals, unlike alias and query.
		if (this.operatorType != other.operatorType) {
			return false;
		}
		if (this.query == null) {
			if (other.query != null) {
				return false;
			}
		} else if (!this.query.equals(other.query)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		if (operatorType != null) {
			sb.append(operatorType.toString());
			sb.append(' ');
		}

		sb.append('(').append(this.getQuery()).append(')');
		if (this.getAlias() != null) {
			sb.append(" AS ").append(this.getAlias());
		}
		return sb.toString();
	}

	@Override
	public SubQuery clone() {
		// Delegates with null search and replacement queries, so the inner query's where clause is
		// cloned with nothing to swap.
		return clone(null, null);
	}

	public SubQuery clone(final SelectQuery sq, final SelectQuery rq) {
		// The inner query must be non-null here, since its clone is created before alias and
		// operator are copied.
		SubQuery sqClone = new SubQuery(this.query.clone(sq, rq));
		sqClone.alias = alias;
		sqClone.operatorType = operatorType;
		return sqClone;
	}

	@Override
	public String getName() {
		return query.getName();
	}

	@Override
	public String getUniqueName() {
		// Callers that need a unique name must give the sub query a non-empty alias. A null or ""
		// alias throws ConnectionBusRuntimeException.
		if (alias != null && !alias.equals("")) {
			return alias;
		} else {
			throw new ConnectionBusRuntimeException("Sub query doesn't have an alias.");
		}
	}

	@Override
	public SelectColumn.OperatorType getOperatorType() {
		return this.operatorType;
	}

	@Override
	public SubQuery setOperatorType(final SelectColumn.OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// A type is reported only for a single-column query. For example, an inner SELECT
		// AVG(amount) yields that column's type, while two or more columns yield null.
		if (query != null && query.getSelectColumns().size() == 1) {
			return query.getSelectColumns().get(0).getPrimitiveType();
		} else {
			return null;
		}
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		return getSecurityColumnNames(query);
	}

	/**
	 * The LinkedHashSet keeps the order of the select columns and drops duplicate infos. Any
	 * column that reports null discards everything collected so far and makes the whole result
	 * null.
	 */
	private Set<SelectColumnInfo> getSecurityColumnNames(final SelectQuery query) {
		LinkedHashSet<SelectColumnInfo> selectColumnInfos = new LinkedHashSet<>();

		for(SelectColumn sc : query.getSelectColumns()) {
			if(!fillSecurityColumnInfos(sc, selectColumnInfos)) {
				return null;
			}
		}

		return selectColumnInfos;
	}

	/**
	 * Returns false when the column's own set is null, which signals the caller to stop. A null
	 * column throws a NullPointerException whose message names the enclosing query.
	 */
	private boolean fillSecurityColumnInfos(final SelectColumn sc, final Set<SelectColumnInfo> columnInfos) {
		if(sc != null) {
			Set<SelectColumnInfo> scis = sc.getSecurityColumnNames();
			if(scis == null) {
				return false;
			} else {
				columnInfos.addAll(scis);
			}
		} else {
			throw new NullPointerException("SelectColumn argument is null for defining security of query [" + query + "]");
		}
		return true;
	}

}
