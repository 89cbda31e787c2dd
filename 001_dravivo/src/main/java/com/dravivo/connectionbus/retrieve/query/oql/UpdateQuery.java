/*
 * Models an UPDATE statement made of a target location, assignment terms and an optional where
 * clause, with setters that return this for chaining. addTerm turns a column name into a
 * SelectorLocation on the left of a term and appends it to a term collection that is created on
 * first use. toString renders "UPDATE location SET terms WHERE clause" and leaves out each null
 * part. equals and hashCode cover the same three fields, so equal queries hash alike.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

public class UpdateQuery implements Cloneable {

	private FromLocation location;
	private UpdateTerms updateTerms;
	private WhereClause whereClause;

	public UpdateQuery(final FromLocation location) {
		this.location = location;
	}

	public UpdateQuery(final String location) {
		this(new FromLocation(location));
	}

	/**
	 * The term collection is created only on the first call. Later calls append to that same
	 * collection and never replace it.
	 */
	public UpdateQuery addUpdateTerm(final UpdateTerm term) {
		UpdateTerms terms = this.getUpdateTerms();
		if (terms == null) {
			terms = new UpdateTerms();
			this.setUpdateTerms(terms);
		}

		terms.addTerm(term);

		return this;
	}

	/**
	 * The name becomes an alias-less SelectorLocation on the left side, and the given column
	 * supplies the assigned value.
	 */
	public UpdateQuery addTerm(final String name, final SelectColumn column) {
		return this.addUpdateTerm(new UpdateTerm(new SelectorLocation(name), column));
	}

	@Override
	public UpdateQuery clone() {
		// Cloning requires a location, which setLocation(null) can remove. Terms and where clause
		// are optional and stay null in the copy when absent.
		if (location == null) {
			throw new ConnectionBusRuntimeException("UpdateQuery does not contain from location");
		}

		UpdateQuery us = new UpdateQuery(location.clone());

		if (updateTerms != null) {
			us.updateTerms = updateTerms.clone();
		}
		if (whereClause != null) {
			us.whereClause = whereClause.clone();
		}

		return us;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
		result = prime * result + ((this.updateTerms == null) ? 0 : this.updateTerms.hashCode());
		result = prime * result + ((this.whereClause == null) ? 0 : this.whereClause.hashCode());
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
		final UpdateQuery other = (UpdateQuery) obj;
		if (this.location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!this.location.equals(other.location)) {
			return false;
		}
		if (this.updateTerms == null) {
			if (other.updateTerms != null) {
				return false;
			}
		} else if (!this.updateTerms.equals(other.updateTerms)) {
			return false;
		}
		if (this.whereClause == null) {
			if (other.whereClause != null) {
				return false;
			}
		} else if (!this.whereClause.equals(other.whereClause)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// "UPDATE " is always emitted, even when the location is null.
		sb.append("UPDATE ");
		if (location != null) {
			sb.append(location);
		}
		if (updateTerms != null) {
			sb.append(" SET ");
			sb.append(updateTerms);
		}
		if (whereClause != null) {
			sb.append(" WHERE ");
			sb.append(whereClause);
		}
		return sb.toString();
	}

	public FromLocation getLocation() {
		return location;
	}

	public UpdateQuery setLocation(final FromLocation location) {
		this.location = location;
		return this;
	}

	public UpdateTerms getUpdateTerms() {
		return updateTerms;
	}

	public UpdateQuery setUpdateTerms(final UpdateTerms updateTerms) {
		this.updateTerms = updateTerms;
		return this;
	}

	public WhereClause getWhereClause() {
		return whereClause;
	}

	public UpdateQuery setWhereClause(final WhereClause whereClause) {
		this.whereClause = whereClause;
		return this;
	}

}
