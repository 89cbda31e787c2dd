package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

import java.math.BigDecimal;

/**
 * A validation rule on one attribute; the error message is the key of the text shown when the
 * rule fails.
 */
public abstract class DataValidation implements IDataValidation {

	private final MetaPrimitive metaPrimitive;
	private final String errorMessage;

	public DataValidation(MetaPrimitive metaPrimitive, String errorMessage) {
		this.metaPrimitive = metaPrimitive;
		this.errorMessage = errorMessage;
	}

	public MetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Whether the value, about to be set on the target object's attribute, passes this rule.
	 */
	public abstract boolean isValid(IContext context, IDravivoObject targetObject, Object value);

	/**
	 * Numbers compare as decimals, so an Integer 5 equals a Long 5; other values are left as they are.
	 */
	protected static Object comparable(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		return value;
	}

	/**
	 * Negative, zero or positive as the first value is below, equal to or above the second.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Object first, Object second) {
		return ((Comparable) comparable(first)).compareTo(comparable(second));
	}
}
