/*
 * A rule's bound or comparand written as text in the model. It is converted on every call to the
 * type of the attribute being validated.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.math.BigDecimal;

public class FixedValue extends ValidationValue {

	private final String value;

	public FixedValue(String value) {
		this.value = value;
	}

	/**
	 * The model's text read as a number, date or boolean when the validated attribute is one.
	 */
	@Override
	public Object getValue(IContext context, IDravivoObject targetObject, MetaPrimitive validated) {
		if (validated.isNumeric()) {
			// Every numeric attribute gets a BigDecimal, which DataValidation.compare matches
			// against Integer, Long or decimal values. Text that is not a number throws
			// NumberFormatException.
			return new BigDecimal(value.trim());
		}
		switch (validated.getType()) {
		case DateTime:
			return DateUtils.parseDate(value);
		case Boolean:
			// true only for "true" in any letter case; any other text gives false.
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}
}
