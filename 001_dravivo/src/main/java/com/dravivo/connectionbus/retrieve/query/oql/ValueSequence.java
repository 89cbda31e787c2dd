/*
 * Ordered list of literal values, printed comma-separated with no brackets. The list is created
 * lazily, so null and empty lists both have size 0 and iterate as empty, but they differ under
 * equals and hashCode. clone copies each element through its own clone, so elements whose clone
 * returns themselves stay shared.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ValueSequence<T extends Value> extends Value implements Iterable<T> {

	private List<T> values = null;

	public ValueSequence() {

	}

	/**
	 * Creates an empty but non-null list, sized in advance to the estimate.
	 */
	public ValueSequence(final int estimatedCount) {
		values = new ArrayList<>(estimatedCount);
	}

	/**
	 * The given list is copied, so later changes to it are not seen here; a null list throws
	 * NullPointerException.
	 */
	public ValueSequence(final List<T> values) {
		this.values = new ArrayList<>(values);
	}

	/**
	 * Returns the live internal list, or null before any value has been added.
	 */
	public List<T> getValues() {
		return values;
	}

	public int size() {
		return values == null ? 0 : values.size();
	}

	public ValueSequence<T> addValue(final T value) {
		List<T> values = this.values;
		if (values == null) {
			this.values = values = new ArrayList<>();
		}
		values.add(value);
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((values == null) ? 0 : values.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueSequence<?> other = (ValueSequence<?>) obj;
			return Objects.equals(values, other.values);
		}
		return false;
	}

	/**
	 * Uses each element's full toString, so element aliases and operators appear: a ValueInt of 1
	 * and a ValueString "a" give "1, 'a'". Nothing is written for a null or empty list.
	 */
	@Override
	public void toString(final StringBuilder sb) {
		if (values != null && values.size() > 0) {
			boolean first = true;

			for (final Value value: values) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}

				sb.append(value.toString());
			}
		}
	}

	/**
	 * Same as the body text, without this sequence's own operator prefix or alias.
	 */
	@Override
	public String toValueString() {
		final StringBuilder result = new StringBuilder();
		toString(result);
		return result.toString();
	}

	@Override
	public ValueSequence<T> clone() {
		final ValueSequence<T> result = new ValueSequence<>();
		if (values != null) {
			result.values = new ArrayList<>();
			for (final T value: this) {
				@SuppressWarnings("unchecked")
				final T valueClone = (T) value.clone();
				result.values.add(valueClone);
			}
		}

		copyTo(result);

		return result;
	}

	@Override
	public Iterator<T> iterator() {
		return values != null ? values.iterator() : Collections.<T>emptyIterator();
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return null;
	}

}
