/*
 * Represents one assignment in an update statement: a target location and the value written there,
 * printed as "location = value". Terms can be changed through chaining setters. clone copies both
 * parts, so an edited copy leaves the source untouched.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class UpdateTerm implements Cloneable {

	private SelectorLocation location;

	private SelectColumn value;

	/**
	 * Used only by clone, so both fields start null and stay null when the source's fields are
	 * null.
	 */
	private UpdateTerm() {

	}

	/**
	 * With no value given, the shared read-only ValueUnknown placeholder is used; it prints as "?"
	 * and rejects aliases and bound values.
	 */
	public UpdateTerm(SelectorLocation location) {
		this.location = location;
		this.value = ValueUnknown.getInstance();
	}

	public UpdateTerm(SelectorLocation location, SelectColumn value) {
		this.location = location;
		this.value = value;
	}

	/**
	 * Cloning that placeholder returns the same shared instance, because ValueUnknown.clone does
	 * so for read-only objects.
	 */
	public UpdateTerm clone() {
		final UpdateTerm selection = new UpdateTerm();
		if (location != null) {
			selection.location = location.clone();
		}

		if (value != null) {
			selection.value = value.clone();
		}

		return selection;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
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
		final UpdateTerm other = (UpdateTerm) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Returns an empty string unless both parts are set; a location printing "x" with a ValueInt
	 * of 5 gives "x = 5".
	 */
	public String toString() {
		final StringBuilder result = new StringBuilder();

		if (location != null && value != null) {
			result.append(location);
			result.append(" = ");
			result.append(value);
		}

		return result.toString();
	}

	public SelectorLocation getLocation() {
		return location;
	}

	public UpdateTerm setLocation(SelectorLocation location) {
		this.location = location;
		return this;
	}

	public SelectColumn getValue() {
		return value;
	}

	public UpdateTerm setValue(SelectColumn value) {
		this.value = value;
		return this;
	}
}
