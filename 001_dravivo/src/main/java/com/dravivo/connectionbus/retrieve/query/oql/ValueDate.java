/*
 * Date-time literal holding a java.util.Date and reported as DateTime. A Calendar input is reduced
 * to its Date at the time of the call, so later changes to the Calendar do not reach this value. A
 * null Calendar throws NullPointerException because getTime is called on it. Text uses
 * Date.toString, and a null date prints as "null".
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class ValueDate extends Value {

	private Date value;

	public ValueDate() {

	}

	public ValueDate(final Calendar value) {
		this.value = value.getTime();
	}

	public ValueDate(final Date value) {
		this.value = value;
	}

	public Date getValue() {
		return value;
	}

	/**
	 * The Date is stored by reference, not copied.
	 */
	public ValueDate setValue(final Date value) {
		this.value = value;
		return this;
	}

	public ValueDate setValue(final Calendar value) {
		return setValue(value.getTime());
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
			final ValueDate other = (ValueDate) obj;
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
	 * The clone shares the same Date object with the original; alias and operator type are copied.
	 */
	@Override
	public ValueDate clone() {
		final ValueDate result = new ValueDate();
		result.value = value;
		copyTo(result);
		return result;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return IMetaPrimitive.PrimitiveType.DateTime;
	}
}
