/*
 * Literal whose text is written as it stands, without the quoting or escaping that ValueString
 * applies, though its primitive type is still reported as String. A null text prints as "null"
 * through StringBuilder.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class ValueConstant extends Value {

	private String value = null;

	/**
	 * Starts as an empty string rather than null.
	 */
	public ValueConstant() {
		value = "";
	}

	public ValueConstant(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public ValueConstant setValue(final String value) {
		this.value = value;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueConstant other = (ValueConstant) obj;
			return Objects.equals(getValue(), other.getValue());
		}
		return false;
	}

	@Override
	public void toString(final StringBuilder sb) {
		sb.append(getValue());
	}

	/**
	 * Returns the raw text, which may be null.
	 */
	@Override
	public String toValueString() {
		return value;
	}

	/**
	 * The empty string set by the no-arg constructor is overwritten by the copied text, including
	 * null.
	 */
	@Override
	public ValueConstant clone() {
		final ValueConstant result = new ValueConstant();
		result.value = value;
		copyTo(result);
		return result;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.String;
	}
}
