/*
 * Placeholder for a query parameter, always printed as "?", optionally carrying a parameter name
 * and a bound value from which its primitive type is inferred. One shared read-only instance
 * serves as the unbound placeholder: its setters throw UnsupportedOperationException and its clone
 * is itself. Instances from the public constructors or getInstanceWithValue are writable, and
 * their clones copy the name, value, alias and operator type. The read-only flag is part of equals
 * and hashCode, so the shared instance never equals a writable one, even though both print "?".
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class ValueUnknown extends Value {

	private String parameterName;
	private Object parameterValue;

	private static final String representation = "?";

	public ValueUnknown() {
	}

	/**
	 * Built through the private constructor, so this is the only read-only instance.
	 */
	private static final ValueUnknown instance = new ValueUnknown(true);

	private boolean isReadOnly;

	private ValueUnknown(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public ValueUnknown(String name) {
		this.parameterName = name;
	}

	public static ValueUnknown getInstance() {
		return instance;
	}

	/**
	 * Returns a new writable instance, never the shared one, so binding the value cannot throw.
	 */
	public static ValueUnknown getInstanceWithValue(Object value) {
		ValueUnknown newInstance = new ValueUnknown();
		newInstance.setParameterValue(value);
		return newInstance;
	}

	public Object getParameterValue() {
		return parameterValue;
	}

	/**
	 * The bound value is stored by reference.
	 */
	public ValueUnknown setParameterValue(final Object value) {
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		this.parameterValue = value;
		return this;
	}

	public final String getParameterName() {
		return parameterName;
	}

	@Override
	public ValueUnknown setAlias(final String alias) {
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		super.setAlias(alias);
		return this;
	}

	@Override
	public ValueUnknown setOperatorType(final OperatorType operatorType) {
		if (isReadOnly) {
			throw new UnsupportedOperationException("Read-only");
		}
		super.setOperatorType(operatorType);
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
		result = prime * result + ((parameterValue == null) ? 0 : parameterValue.hashCode());
		result = prime * result + (isReadOnly ? 1 : 0);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			final ValueUnknown other = (ValueUnknown) obj;
			return Objects.equals(isReadOnly, other.isReadOnly) &&
				Objects.equals(parameterName, other.parameterName) &&
				Objects.equals(parameterValue, other.parameterValue);
		}
		return false;
	}

	@Override
	public void toString(final StringBuilder sb) {
		sb.append(representation);
	}

	@Override
	public String toValueString() {
		final StringBuilder result = new StringBuilder();
		toString(result);
		return result.toString();
	}

	/**
	 * The copy sets fields directly and uses copyTo, which bypasses the overridden setters.
	 */
	@Override
	public ValueUnknown clone() {
		if (isReadOnly) {
			return this;
		}

		final ValueUnknown result = new ValueUnknown();
		result.parameterName = parameterName;
		result.parameterValue = parameterValue;
		result.isReadOnly = isReadOnly;
		copyTo(result);
		return result;
	}

	/**
	 * The runtime class of the bound value picks the type: an Integer 5 gives Integer, a Double
	 * gives Float, and any Date subclass gives DateTime. A null value or any other class, such as
	 * BigInteger, yields null.
	 */
	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		if (parameterValue != null) {
			if (parameterValue instanceof String) {
				return IMetaPrimitive.PrimitiveType.String;
			} else if (parameterValue instanceof Integer) {
				return IMetaPrimitive.PrimitiveType.Integer;
			} else if (parameterValue instanceof Long) {
				return IMetaPrimitive.PrimitiveType.Long;
			} else if (parameterValue instanceof BigDecimal) {
				return IMetaPrimitive.PrimitiveType.Decimal;
			} else if (parameterValue instanceof Float || parameterValue instanceof Double) {
				return IMetaPrimitive.PrimitiveType.Float;
			} else if (parameterValue instanceof Date) {
				return IMetaPrimitive.PrimitiveType.DateTime;
			} else if (parameterValue instanceof Boolean) {
				return IMetaPrimitive.PrimitiveType.Boolean;
			}
		}

		return null;
	}
}
