package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@code SelectQuery} objects are capable of representing select queries. They can be constructed by specifying all parts
 * of a select query.
 */
public class SelectQuery implements Cloneable {
	// Sub-queries that are unioned together.
	private List<SelectQuery> selectQueries;
	// The fields that will appear in the result set of the query.
	private SelectColumns selectColumns;
	// The location that will be queried.
	private FromClause from;
	// The object hierarchy tree of a join.
	private JoinClause join;
	// The where clause of this statement.
	private WhereClause where;
	// The order of the results.
	private OrderByTerms orderByTerms;
	// The fields by which the results will be grouped together.
	private SelectColumns groupColumns;
	// The having clause
	private WhereClause having;
	// Pre-defined parameter values.
	private ParameterMap preDefinedParameterValues;
	// If the distinct flag is set, no duplicate complete rows will be returned.
	private boolean distinct;
	// If the union flag is set, this query is a union query.
	private boolean isUnion;
	// If the unionAll flag is set, results from a union shall not be pruned on duplicate values.
	private boolean isUnionAll;
	// The lock to perform on the results
	private GetRequest.LockType lockType = GetRequest.NoLocking$.MODULE$;
	// Offset of the first result returned.
	private long offset;
	// Limit for the number of results returned.
	private long limit;
	// The where term the value selection at execution will be based on.
	private WhereTerm dependentWhereTerm;
	// The name of the query.
	private String name;

	public FromClause getFrom() {
		return from;
	}

	public JoinClause getJoin() {
		return join;
	}

	public SelectColumns getGroupColumns() {
		return this.groupColumns;
	}

	public WhereClause getHaving() {
		return having;
	}

	public List<SelectQuery> getSelectQueries() {
		return selectQueries;
	}

	public SelectColumns getSelectColumns() {
		return selectColumns;
	}

	public WhereClause getWhere() {
		return where;
	}

	/**
	 * Use this method to query a certain location using this select query.
	 *
	 * @param location the location from which selected entities will be retrieved
	 * @return reference to this select query
	 */
	public SelectQuery setFrom(final FromClause location) {
		this.from = location;
		return this;
	}

	/**
	 * Use this method to query a certain location using this select query.
	 *
	 * @param location the name of the location to select from
	 * @return reference to this select query
	 */
	public SelectQuery addFrom(final String location) {
		if (from == null) {
			from = new FromClause();
		}
		from.addElements(new FromLocation(location));
		return this;
	}

	/**
	 * Use this method to query a certain location using this select query.
	 *
	 * @param elements the from clause elements
	 * @return reference to this select query
	 */
	public SelectQuery addFroms(final FromClauseElement... elements) {
		if (from == null) {
			from = new FromClause(elements);
		} else {
			from.addElements(elements);
		}
		return this;
	}

	/**
	 * Use this method to join several locations in an object hierarchy using this select query.
	 *
	 * @param join the join clause to be set
	 * @return reference to this select query
	 */
	public SelectQuery setJoin(final JoinClause join) {
		this.join = join;
		return this;
	}

	/**
	 * Use this method to join several locations in an object hierarchy using this select query.
	 *
	 * @param element the join element to be set
	 * @return reference to this select query
	 */
	public SelectQuery addJoin(final JoinClauseElement element) {
		JoinClause join = this.getJoin();
		if (join == null) {
			join = new JoinClause();
			this.setJoin(join);
		}
		join.addElements(element);
		return this;
	}

	/**
	 * Use this method to join several locations in an object hierarchy using this select query.
	 *
	 * @param operatorType the type of join operator
	 * @param location the location to be joined
	 * @param onClause the "on" clause of the join operator
	 * @return reference to this select query
	 */
	public SelectQuery addJoin(final JoinOperator.JoinOperatorType operatorType, final FromLocation location, final WhereClause onClause) {
		return this.addJoin(new JoinClauseElement(operatorType, location, onClause));
	}

	/**
	 * Use this method to specify on which columns the results will be grouped together.
	 *
	 * @param groupColumns the group columns specification
	 * @return reference to this select query
	 */
	public SelectQuery setGroupColumns(final SelectColumns groupColumns) {
		this.groupColumns = groupColumns;
		return this;
	}

	/**
	 * Use this method to set the having clause of this select query.
	 *
	 * @param having the having clause
	 * @return reference to this select query
	 */
	public SelectQuery setHaving(final WhereClause having) {
		this.having = having;
		return this;
	}

	/**
	 * Sets the select values of this query. Adding individual select values using the {@link #addSelectColumns(SelectColumn...)}
	 * method is also possible and may be a bit more convenient.
	 *
	 * @param selectColumns the predefined select columns
	 * @return reference to this query
	 */
	public SelectQuery setSelectColumns(final SelectColumns selectColumns) {
		this.selectColumns = selectColumns;
		return this;
	}

	/**
	 * Adds select columns to the existing predefined select columns of this query. Note that calling this method multiple
	 * times will simply add the select columns and never overwrite previously added columns.
	 *
	 * @param selectColumns the select column(s) to be added to the set of directly from the database retrieved values
	 * @return reference to this query
	 */
	public SelectQuery addSelectColumns(final SelectColumn... selectColumns) {
		if (this.selectColumns == null) {
			this.selectColumns = new SelectColumns(selectColumns);
		} else {
			this.selectColumns.addColumns(selectColumns);
		}

		return this;
	}

	/**
	 * Adds a select sub query to this query. Note that calling this method multiple times will add these union queries to the
	 * same union.
	 *
	 * @param selectQuery the query to add to the union
	 * @return reference to this query
	 */
	public SelectQuery addSelectQuery(final SelectQuery selectQuery) {
		if (selectQueries == null) {
			selectQueries = new ArrayList<>();
		}

		// A union being added is flattened: its sub queries join this union directly, and the
		// wrapper itself is dropped along with its own limit, offset and union-all flag. A plain
		// query, or one flagged as a union but with no sub queries, is added as a single entry.
		if (selectQuery.isUnion() && selectQuery.selectQueries != null) {
			for (SelectQuery sq : selectQuery.selectQueries) {
				selectQueries.add(sq);
			}
		} else {
			selectQueries.add(selectQuery);
		}

		// This query becomes a union even if it already has select columns or a from clause. From
		// then on toString renders only the sub queries, followed by this query's limit and
		// offset.
		setUnion(true);

		return this;
	}

	/**
	 * Sets the list of select sub queries of this query, replacing any existing list, and marks this query as a union.
	 *
	 * @param selectQueries the query list to set
	 * @return reference to this query
	 */
	public SelectQuery setSelectQueries(final List<SelectQuery> selectQueries) {
		this.selectQueries = selectQueries;
		this.setUnion(true);
		return this;
	}

	/**
	 * Sets the where clause of this query using a WhereClause object.
	 *
	 * @param clause the where clause to set
	 * @return reference to this query
	 */
	public SelectQuery setWhere(final WhereClause clause) {
		this.where = clause;
		return this;
	}

	/**
	 * Adds a where sub clause. Note that where clauses are always created using the AND logical operator.
	 *
	 * @param clause the where sub clause to add
	 * @return reference to this query
	 */
	public SelectQuery addWhereClause(final WhereClause clause) {
		// A where clause set earlier through setWhere is reused whatever its operator, so the AND
		// only holds when the clause is created here.
		WhereClause wc = getWhere();
		if (wc == null) {
			wc = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			setWhere(wc);
		}

		wc.addItem(clause);
		return this;
	}

	/**
	 * Adds a where term. Note that where terms are always created using the AND logical operator.
	 *
	 * @param term the where term to add
	 * @return reference to this query
	 */
	public SelectQuery addWhereTerm(final WhereTerm term) {
		// Same rule as addWhereClause: an existing clause keeps its own operator.
		WhereClause wc = getWhere();
		if (wc == null) {
			wc = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			setWhere(wc);
		}

		wc.addItem(term);
		return this;
	}

	/**
	 * Hashes exactly the fields equals compares. Name, lock type, union flags, dependent where
	 * term and pre-defined parameter values are left out, so queries that differ only in those are
	 * equal. 1231 and 1237 match Boolean.hashCode, and the limit and offset folds match
	 * Long.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.distinct ? 1231 : 1237);
		result = prime * result + ((this.from == null) ? 0 : this.from.hashCode());
		result = prime * result + ((this.groupColumns == null) ? 0 : this.groupColumns.hashCode());
		result = prime * result + ((this.having == null) ? 0 : this.having.hashCode());
		result = prime * result + ((this.join == null) ? 0 : this.join.hashCode());
		result = prime * result + (int) (this.limit ^ (this.limit >>> 32));
		result = prime * result + (int) (this.offset ^ (this.offset >>> 32));
		result = prime * result + ((this.orderByTerms == null) ? 0 : this.orderByTerms.hashCode());
		result = prime * result + ((this.selectColumns == null) ? 0 : this.selectColumns.hashCode());
		result = prime * result + ((this.selectQueries == null) ? 0 : this.selectQueries.hashCode());
		result = prime * result + ((this.where == null) ? 0 : this.where.hashCode());
		return result;
	}

	/**
	 * Must compare the same fields hashCode uses; a field added to one must be added to the other.
	 */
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
		final SelectQuery other = (SelectQuery) obj;
		if (this.distinct != other.distinct) {
			return false;
		}
		if (this.from == null) {
			if (other.from != null) {
				return false;
			}
		} else if (!this.from.equals(other.from)) {
			return false;
		}
		if (this.groupColumns == null) {
			if (other.groupColumns != null) {
				return false;
			}
		} else if (!this.groupColumns.equals(other.groupColumns)) {
			return false;
		}
		if (this.having == null) {
			if (other.having != null) {
				return false;
			}
		} else if (!this.having.equals(other.having)) {
			return false;
		}
		if (this.join == null) {
			if (other.join != null) {
				return false;
			}
		} else if (!this.join.equals(other.join)) {
			return false;
		}
		if (this.limit != other.limit) {
			return false;
		}
		if (this.offset != other.offset) {
			return false;
		}
		if (this.orderByTerms == null) {
			if (other.orderByTerms != null) {
				return false;
			}
		} else if (!this.orderByTerms.equals(other.orderByTerms)) {
			return false;
		}
		if (this.selectColumns == null) {
			if (other.selectColumns != null) {
				return false;
			}
		} else if (!this.selectColumns.equals(other.selectColumns)) {
			return false;
		}
		if (this.selectQueries == null) {
			if (other.selectQueries != null) {
				return false;
			}
		} else if (!this.selectQueries.equals(other.selectQueries)) {
			return false;
		}
		if (this.where == null) {
			if (other.where != null) {
				return false;
			}
		} else if (!this.where.equals(other.where)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final List<SelectQuery> sqs = this.selectQueries;
		// A union ignores this query's own select columns, from, where and other clauses, and
		// joins the sub queries with plain UNION.
		if (sqs != null) {
			final int queries = sqs.size();
			for (int i = 0; i < queries; i++) {
				final SelectQuery sq = sqs.get(i);
				sb.append(sq.toString());
				if (i < (queries - 1)) {
					sb.append(" UNION ");
				}
			}
		} else {
			if (this.getSelectColumns() != null) {
				sb.append("SELECT ");

				if (isDistinct()) {
					sb.append("DISTINCT ");
				}

				sb.append(this.getSelectColumns());
			}
			if (this.getFrom() != null) {
				sb.append(" FROM " + this.getFrom().toString());
			}
			if (this.getJoin() != null) {
				sb.append(this.getJoin().toString());
			}
			// Only lock types that skip locks are rendered, placed after the joins and before
			// WHERE; other lock types leave no trace in the text.
			if(this.getLockType().skipsLocksIfPossible()) {
				sb.append(" FOR UPDATE (SKIP LOCKED)");
			}
			if (this.getWhere() != null) {
				sb.append(" WHERE " + this.getWhere().toString());
			}
			if (this.getGroupColumns() != null)
			{
				sb.append(" GROUP BY " + this.getGroupColumns().toString());
			}
			if (this.getHaving() != null) {
				sb.append(" HAVING " + this.getHaving().toString());
			}
			if (this.getOrderByTerms() != null) {
				sb.append(" ORDER BY " + this.getOrderByTerms().toString());
			}

		}
		// Limit and offset apply to the whole result, also for a union: two sub queries with limit
		// 10 give "q1 UNION q2 LIMIT 10". Zero or negative values are omitted.
		if (limit > 0) {
			sb.append(" LIMIT " + limit);
		}
		if (offset > 0) {
			sb.append(" OFFSET " + offset);
		}
		return sb.toString();
	}

	public OrderByTerms getOrderByTerms() {
		return orderByTerms;
	}

	public SelectQuery setOrderByTerms(final OrderByTerms orderByTerms) {
		this.orderByTerms = orderByTerms;
		return this;
	}

	/**
	 * Returns whether this select query is a union of sub queries.
	 *
	 * @return whether a union is specified for this query
	 */
	public final boolean isUnion() {
		return isUnion;
	}

	/**
	 * Sets the union flag for this select query.
	 *
	 * @param isUnion whether to construct a union of select queries for the database query executed
	 * @return reference to this query
	 */
	public final SelectQuery setUnion(final boolean isUnion) {
		this.isUnion = isUnion;
		return this;
	}

	/**
	 * Returns whether this select query is a union of sub queries without removing duplicates.
	 *
	 * @return whether a union is all specified for this query
	 */
	public final boolean isUnionAll() {
		return isUnionAll;
	}

	/**
	 * Sets the union all flag for this select query.
	 *
	 * @param isUnionAll whether to construct a union of select queries for the database query executed
	 * @return reference to this query
	 */
	public final SelectQuery setUnionAll(final boolean isUnionAll) {
		this.isUnionAll = isUnionAll;
		return this;
	}

	/**
	 * Returns the database lock in the current select query on the selected rows.
	 *
	 * @return the database lock in the current select query on the selected rows
	 */
	public final GetRequest.LockType getLockType() {
		return lockType;
	}

	/**
	 * Sets the lock of the current select query on the selected rows.
	 *
	 * @param lockType the database lock in the current select query on the selected rows
	 */
	public final void setLockType(GetRequest.LockType lockType) {
		this.lockType = lockType;
	}

	@Override
	public SelectQuery clone() {
		// Passes this query as the one to replace and the new copy as its replacement, so
		// references to this query inside the where clause end up pointing at the copy.
		final SelectQuery selectQueryClone = new SelectQuery();
		return clone(selectQueryClone, this, selectQueryClone);
	}

	/**
	 * Creates a deep copy of this query and replaces the search query if {@code sq} is encountered.
	 *
	 * @param sq the search query in the clone which will be replaced by {@code rq}
	 * @param rq the query to replace the search query
	 * @return deep copy of this query where the search query {@code sq} is replaced by {@code rq}
	 */
	public SelectQuery clone(final SelectQuery sq, final SelectQuery rq) {
		return clone(new SelectQuery(), sq, rq);
	}

	/**
	 * Only the where clause receives the replacement pair; sub queries, order, group and having
	 * clauses are cloned without it. The copy keeps the default lock type and no dependent where
	 * term, and it shares the pre-defined parameter map by reference.
	 */
	private SelectQuery clone(final SelectQuery clone, final SelectQuery com, final SelectQuery rep) {
		if (selectQueries != null) {
			for (SelectQuery sq : selectQueries) {
				// addSelectQuery flattens union sub queries and sets the union flag, so a nested
				// union comes out flattened in the copy.
				clone.addSelectQuery(sq.clone());
			}
		}

		if (selectColumns != null) {
			clone.setSelectColumns(selectColumns.clone());
		}

		if (from != null) {
			clone.setFrom(from.clone());
		}

		if (join != null) {
			clone.setJoin(join.clone());
		}

		if (where != null) {
			clone.setWhere(where.clone(com, rep));
		}

		if (orderByTerms != null) {
			clone.setOrderByTerms(orderByTerms.clone());
		}

		if(groupColumns != null) {
			clone.setGroupColumns(groupColumns.clone());
		}

		if(having != null) {
			clone.setHaving(having.clone());
		}

		clone.setDistinct(distinct);
		// Must run after the sub query loop, which has set the flag to true whenever any sub query
		// was added.
		clone.setUnion(isUnion);
		clone.setUnionAll(isUnionAll);
		clone.setOffset(offset);
		clone.setLimit(limit);
		clone.setName(name);

		clone.setPreDefinedParameterValues(preDefinedParameterValues);

		return clone;
	}

	/**
	 * Changes this select query to a main select query which uses a value selection at execution (see
	 * {@link #setDependentIdValues(Long...)}) for the attribute specified by the given selector location.
	 *
	 * @param selectorLocation specifies the attribute to run the main select by
	 * @return the dependent where term
	 */
	public WhereTerm createDependentWhereTerm(final SelectorLocation selectorLocation) {
		// Only the left side is set here; the operator and right side are filled in later by the
		// setDependentId methods. The term is not added to the where clause, and it replaces any
		// earlier dependent term.
		final WhereTerm w = new WhereTerm();
		w.setLeftElementField(selectorLocation);
		dependentWhereTerm = w;
		return w;
	}

	public SelectQuery setDependentWhereTerm(final WhereTerm whereTerm) {
		this.dependentWhereTerm = whereTerm;
		return this;
	}

	public WhereTerm getDependentWhereTerm() {
		return this.dependentWhereTerm;
	}

	/**
	 * Sets the value of the attribute which the value selection at execution uses, as created with
	 * {@link #createDependentWhereTerm(SelectorLocation)}, using all values contained in the given value list.
	 *
	 * @param values The identifiers of the value/element the value selection at execution is on.
	 * @return The query itself.
	 */
	public SelectQuery setDependentIdValueList(final List<Value> values) {
		final ValueSequence<Value> valueList = new ValueSequence<>();
		for (Value v : values) {
			valueList.addValue(v);
		}
		return setDependentIdValueSequence(valueList);
	}

	private SelectQuery setDependentIdValueSequence(final ValueSequence<Value> values) {
		// One value gives EQUAL with that value as the right side; any other count, including
		// zero, gives IN over the whole sequence.
		if (dependentWhereTerm != null) {
			if (values.size() == 1) {
				dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
				dependentWhereTerm.setRightElementField((SelectColumn) values.getValues().get(0));
			} else {
				dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
				dependentWhereTerm.setRightElementField(values);
			}
		} else if (selectQueries != null && selectQueries.size() == values.size()) {
			for (int i = 0; i < selectQueries.size(); i++) {
				selectQueries.get(i).setDependentIdValue((Value) values.getValues().get(i));
			}
		} else {
			// Reached when there is neither a dependent term nor a matching number of sub queries.
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}

		return this;
	}

	private SelectQuery setDependentIdValue(final Value value) {
		if (dependentWhereTerm != null) {
			dependentWhereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.EQUAL);
			dependentWhereTerm.setRightElementField(value);
		} else {
			throw new ConnectionBusRuntimeException("No dependent key values needed for this query.");
		}

		return this;
	}

	/**
	 * Sets the value of the specified attribute to run the select query by. If this query does not have a where term on
	 * which the value selection at execution happens, an exception will be thrown.
	 *
	 * @param values the identifier of the values used for the main select
	 * @return reference to this select query
	 */
	public SelectQuery setDependentIdValues(final Long... values) {
		final ValueSequence<Value> idValues = new ValueSequence<>();
		// Unboxing to long throws NullPointerException on a null element; the same holds for the
		// collection overload.
		for (long id : values) {
			idValues.addValue(new ValueInt(id));
		}
		return setDependentIdValueSequence(idValues);
	}

	/**
	 * Sets the value of the specified attribute to run the select query by. If this query does not have a where term on
	 * which the value selection at execution happens, an exception will be thrown.
	 *
	 * @param values the identifier of the values used for the main select
	 * @return reference to this select query
	 */
	public SelectQuery setDependentIdValues(final Collection<Long> values) {
		final ValueSequence<Value> idValues = new ValueSequence<>(values.size());
		for (long id : values) {
			idValues.addValue(new ValueInt(id));
		}
		return setDependentIdValueSequence(idValues);
	}

	public long getOffset() {
		return offset;
	}

	public SelectQuery setOffset(final long offset) {
		this.offset = offset;
		return this;
	}

	public long getLimit() {
		return limit;
	}

	public SelectQuery setLimit(final long limit) {
		this.limit = limit;
		return this;
	}

	public final String getName() {
		return name;
	}

	public final SelectQuery setName(final String name) {
		this.name = name;
		return this;
	}

	public final boolean isDistinct() {
		return distinct;
	}

	public final SelectQuery setDistinct(final boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/**
	 * Sets the pre-defined parameter values.
	 *
	 * @param preDefinedParameterValues the pre-defined parameter values
	 * @return reference to this query
	 */
	public final SelectQuery setPreDefinedParameterValues(ParameterMap preDefinedParameterValues) {
		this.preDefinedParameterValues = preDefinedParameterValues;
		return this;
	}

	/**
	 * Gets the pre-defined parameter value corresponding to the specified parameter name.
	 *
	 * @param parameterName the parameter name
	 * @return the pre-defined parameter value
	 */
	public final ParameterValueInfo getPreDefinedParameterValue(String parameterName) {
		// Returns null when no map has been set.
		if (preDefinedParameterValues == null)
			return null;
		return preDefinedParameterValues.getParameterValueInfo(parameterName);
	}

	/**
	 * Gets the pre-defined parameter values.
	 *
	 * @return the parameter values
	 */
	public final ParameterMap getPreDefinedParameterValues() {
		return preDefinedParameterValues;
	}
}
