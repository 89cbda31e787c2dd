/*
 * Holds an ordered list of update assignments, printed comma-separated. The list is created
 * lazily, so a null list and an empty list are different states: size and iteration treat both as
 * empty, but equals and hashCode do not. clone copies each term through UpdateTerm.clone, and
 * subclasses can reuse that copying by passing their own instance to the protected clone.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpdateTerms implements Iterable<UpdateTerm>, Cloneable {

	private List<UpdateTerm> terms;

	public UpdateTerms() {

	}

	/**
	 * A null array leaves the list null, while an empty array creates an empty list.
	 */
	public UpdateTerms(UpdateTerm... terms) {
		if (terms != null) {
			this.terms = new ArrayList<>();

			for (UpdateTerm t: terms) {
				this.terms.add(t);
			}
		}
	}

	public UpdateTerms addTerm(UpdateTerm term) {
		if (this.terms == null) {
			this.terms = new ArrayList<>();
		}

		this.terms.add(term);
		return this;
	}

	public UpdateTerms clone() {
		return clone(new UpdateTerms());
	}

	/**
	 * Appends clones after any terms the target already holds. A source with an empty list gives
	 * the target a non-null empty list, so source and copy stay equal.
	 */
	protected <T extends UpdateTerms> T clone(T terms) {
		if (this.terms != null) {
			final UpdateTerms target = terms;
			if (target.terms == null) {
				target.terms = new ArrayList<>();
			}
			for (final UpdateTerm term: this) {
				terms.addTerm(term.clone());
			}
		}
		return terms;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((terms == null) ? 0 : terms.hashCode());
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
		final UpdateTerms other = (UpdateTerms) obj;
		if (terms == null) {
			if (other.terms != null)
				return false;
		} else if (!terms.equals(other.terms))
			return false;
		return true;
	}

	/**
	 * Terms "a = 1" and "b = ?" give "a = 1, b = ?".
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		if (terms != null) {
			boolean first = true;
			for (final UpdateTerm term: this) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(term);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null for any index when no list exists; otherwise an out-of-range index throws as
	 * List.get does.
	 */
	public UpdateTerm get(final int i) {
		return terms == null ? null : terms.get(i);
	}

	public int size() {
		return terms == null ? 0 : terms.size();
	}

	@Override
	public Iterator<UpdateTerm> iterator() {
		return terms != null ? terms.iterator() : Collections.<UpdateTerm>emptyIterator();
	}
}
