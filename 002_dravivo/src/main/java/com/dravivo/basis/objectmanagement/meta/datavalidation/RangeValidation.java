/*
 * Rule that a value is at or above a lower bound, at or below an upper bound, or both, depending
 * on the range type. Each bound is a ValidationValue, fetched only when the range type needs it.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public class RangeValidation extends DataValidation {

	private final ValidationValue min;
	private final ValidationValue max;
	private final ModelRangeType typeOfRange;

	public RangeValidation(MetaPrimitive metaPrimitive, String errorMessage, ValidationValue min, ValidationValue max,
			ModelRangeType typeOfRange) {
		super(metaPrimitive, errorMessage);
		this.min = min;
		this.max = max;
		this.typeOfRange = typeOfRange;
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.RANGE;
	}

	/**
	 * The bounds are inclusive. An empty value, or an empty bound, passes; emptiness is the
	 * required rule's matter.
	 */
	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object value) {
		if (value == null) {
			return true;
		}
		// Every range type except SMALLERTHANOREQUALTO checks the lower bound. A type that is
		// neither one-sided type checks both bounds: with min 1 and max 10, 0 fails here and 11
		// fails below.
		if (typeOfRange != ModelRangeType.SMALLERTHANOREQUALTO) {
			Object lowest = min.getValue(context, targetObject, getMetaPrimitive());
			if (lowest != null && compare(value, lowest) < 0) {
				return false;
			}
		}
		// Only GREATERTHANOREQUALTO skips the upper bound. A value equal to a bound passes, since
		// only a comparison result beyond zero fails.
		if (typeOfRange != ModelRangeType.GREATERTHANOREQUALTO) {
			Object highest = max.getValue(context, targetObject, getMetaPrimitive());
			if (highest != null && compare(value, highest) > 0) {
				return false;
			}
		}
		return true;
	}
}
