/*
 * The SQL NULL literal, printed as NULL. One shared instance without an alias serves general use,
 * and the public constructor makes a separate instance that carries an alias. In both cases clone
 * returns the object itself.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

public class ValueNull extends Value {

	private static final String value = "NULL";

	private ValueNull() {

	}

	public ValueNull(final String alias) {
		setAlias(alias);
	}

	private static final ValueNull instance = new ValueNull();

	public static ValueNull getInstance() {
		return instance;
	}

	@Override
	public void toString(final StringBuilder sb) {
		sb.append(value);
	}

	@Override
	public String toValueString() {
		return value;
	}

	@Override
	public ValueNull clone() {
		return this;
	}

	/**
	 * Two NULL literals are equal when their alias and operator type match.
	 */
	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof ValueNull) && super.equals(obj);
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// ValueNull can be any type.
		return null;
	}

}
