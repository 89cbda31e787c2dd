/*
 * Rule that an attribute's new value equals a comparand, a fixed value or another attribute. The
 * comparand is fetched afresh on every check.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public class EqualsToValidation extends DataValidation {

	private final ValidationValue equalsTo;

	public EqualsToValidation(MetaPrimitive metaPrimitive, String errorMessage, ValidationValue equalsTo) {
		super(metaPrimitive, errorMessage);
		this.equalsTo = equalsTo;
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.EQUALS;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object value) {
		Object other = equalsTo.getValue(context, targetObject, getMetaPrimitive());
		if (value == null || other == null) {
			// Two nulls pass; exactly one null fails.
			return value == other;
		}
		// Comparable values other than strings go through compare, so a BigDecimal 5.0 from a
		// fixed value equals an Integer 5. Strings and other values use equals, so "a" differs
		// from "A".
		return value instanceof Comparable && other instanceof Comparable && !(value instanceof String)
				? compare(value, other) == 0
				: value.equals(other);
	}
}
