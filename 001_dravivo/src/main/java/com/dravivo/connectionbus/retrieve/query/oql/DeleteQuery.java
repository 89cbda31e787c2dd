/*
 * Holds an OQL DELETE statement: the target location and an optional WHERE clause. It supports
 * rendering to text, copying and value equality over those two fields.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class DeleteQuery implements Cloneable {

	private FromLocation location;

	private WhereClause whereClause;

	@Override
	public DeleteQuery clone() {
		// Each non-null part is cloned, and null parts stay null in the copy.
		DeleteQuery copy = new DeleteQuery();
		if (this.location != null) {
			copy.location = this.location.clone();
		}
		if (this.whereClause != null) {
			copy.whereClause = this.whereClause.clone();
		}
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Without a location the text ends after "DELETE FROM ". For example, location X with no
		// WHERE clause renders as "DELETE FROM X".
		builder.append("DELETE FROM ");
		if (this.location != null) {
			builder.append(this.location);
		}
		if (this.whereClause != null) {
			builder.append(" WHERE ");
			builder.append(this.whereClause);
		}
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null parts contribute 0, and the hash uses the same two fields as equals, so equal
		// queries hash alike.
		result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
		result = prime * result + ((this.whereClause == null) ? 0 : this.whereClause.hashCode());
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
		// Requires the exact same class, so an instance of a subclass is never equal to a
		// DeleteQuery.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		DeleteQuery other = (DeleteQuery) obj;
		if (this.location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!this.location.equals(other.location)) {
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

	public FromLocation getLocation() {
		return this.location;
	}

	public DeleteQuery setLocation(FromLocation location) {
		this.location = location;
		return this;
	}

	public WhereClause getWhereClause() {
		return this.whereClause;
	}

	public DeleteQuery setWhereClause(WhereClause whereClause) {
		this.whereClause = whereClause;
		return this;
	}
}
