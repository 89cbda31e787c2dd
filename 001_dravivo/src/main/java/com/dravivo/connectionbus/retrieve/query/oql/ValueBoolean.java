/*
 * Boolean literal printed as true or false. Instances come only from the static factories, and
 * each call makes a new object. clone hands back the same object instead of a copy.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

public class ValueBoolean extends Value {

	private boolean value;

	private ValueBoolean(final boolean value) {
		this.value = value;
	}

	/**
	 * No caching: two calls with the same argument return distinct but equal objects.
	 */
	public static ValueBoolean getInstance(final boolean value) {
		return new ValueBoolean(value);
	}

	public static ValueBoolean getInstanceTrue() {
		return getInstance(true);
	}

	public static ValueBoolean getInstanceFalse() {
		return getInstance(false);
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (value ? 1 : 0);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueBoolean other = (ValueBoolean) obj;
			return getValue() == other.getValue();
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
	 * Because the clone is the original object, setting an alias or operator type on it also
	 * changes the source.
	 */
	@Override
	public ValueBoolean clone() {
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.Boolean;
	}

}
