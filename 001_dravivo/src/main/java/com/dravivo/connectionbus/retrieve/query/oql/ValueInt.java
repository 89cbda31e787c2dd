/*
 * Integer literal held as a long, reported as Long unless another primitive type is set.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class ValueInt extends Value {

	private long value;

	private IMetaPrimitive.PrimitiveType primitiveType;

	public ValueInt() {

	}

	public ValueInt(final long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public ValueInt setValue(final long value) {
		this.value = value;
		return this;
	}

	/**
	 * Long.hashCode folds the high 32 bits into the low ones: 5 yields 5, while 4294967296 yields
	 * 1.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Long.hashCode(value);
		return result;
	}

	/**
	 * The getters return long, so Objects.equals compares boxed Longs, which matches plain numeric
	 * equality.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueInt other = (ValueInt) obj;
			return Objects.equals(getValue(), other.getValue());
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
	 * Copies the value, alias and operator type into a new instance.
	 */
	@Override
	public ValueInt clone() {
		final ValueInt result = new ValueInt();
		result.value = value;
		copyTo(result);
		return result;
	}

	/**
	 * A null override falls back to Long.
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		if (primitiveType == null) {
			return IMetaPrimitive.PrimitiveType.Long;
		}
		return primitiveType;
	}

	public final ValueInt setPrimitiveType(final IMetaPrimitive.PrimitiveType value) {
		primitiveType = value;
		return this;
	}
}
