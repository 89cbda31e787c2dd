/*
 * Floating-point literal held as a double, reported as Float unless another primitive type is set.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

public class ValueFloat extends Value {

	private double value;

	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueFloat() {

	}

	public ValueFloat(final double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public ValueFloat setValue(final double value) {
		this.value = value;
		return this;
	}

	/**
	 * Values within an absolute difference of 1e-9 count as equal: 0.1 + 0.2 and 0.3 differ by
	 * about 5.6e-17 and so match. hashCode is inherited from Value and ignores the number, so
	 * values that are equal under this tolerance also hash alike.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueFloat other = (ValueFloat) obj;
			return Math.abs(getValue() - other.getValue()) < 1e-9;
		}
		return false;
	}

	@Override
	public void toString(final StringBuilder sb) {
		sb.append(getValue());
	}

	@Override
	public String toValueString() {
		return String.valueOf(getValue());
	}

	/**
	 * The override type is copied too, so a clone reports the same primitive type.
	 */
	@Override
	public ValueFloat clone() {
		final ValueFloat result = new ValueFloat();
		result.value = value;
		result.primitiveType = primitiveType;
		copyTo(result);
		return result;
	}

	/**
	 * A null override falls back to Float.
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		if (primitiveType == null) {
			return IMetaPrimitive.PrimitiveType.Float;
		}
		return primitiveType;
	}

	public final ValueFloat setPrimitiveType(final IMetaPrimitive.PrimitiveType value) {
		primitiveType = value;
		return this;
	}
}
