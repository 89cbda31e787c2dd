/*
 * String literal printed in SQL style: wrapped in single quotes with embedded quotes doubled, or
 * written as an unquoted NULL when the text is null. Body text and value text both use this quoted
 * form.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class ValueString extends Value {

	private String value = null;

	public ValueString() {
		value = "";
	}

	public ValueString(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public ValueString setValue(final String value) {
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
			final ValueString other = (ValueString) obj;
			return Objects.equals(getValue(), other.getValue());
		}
		return false;
	}

	/**
	 * Doubling keeps an embedded quote inside the literal: it's becomes 'it''s'.
	 */
	@Override
	public void toString(final StringBuilder sb) {
		if (getValue() == null) {
			sb.append("NULL");
		} else {
			sb.append('\'');
			sb.append(getValue().replace("'", "''"));
			sb.append('\'');
		}
	}

	/**
	 * Unlike ValueConstant, the value text keeps the quotes and escaping.
	 */
	@Override
	public String toValueString() {
		final StringBuilder result = new StringBuilder();
		toString(result);
		return result.toString();
	}

	/**
	 * The text is copied directly, then copyTo adds the alias and operator type.
	 */
	@Override
	public ValueString clone() {
		final ValueString result = new ValueString();
		result.value = value;
		copyTo(result);
		return result;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.String;
	}
}
