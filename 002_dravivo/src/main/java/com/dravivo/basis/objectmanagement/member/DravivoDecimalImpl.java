/*
 * A decimal member that reads strings into BigDecimal and writes them back in plain notation.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.math.BigDecimal;

public class DravivoDecimalImpl extends DravivoObjectMemberImpl<BigDecimal> implements DravivoDecimal {
	private static final long serialVersionUID = 1L;

	public DravivoDecimalImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	@Override
	public BigDecimal getValueFromString(String value) {
		// Only null and empty mean no value; surrounding spaces are trimmed, and anything
		// BigDecimal cannot read, a blank string included, throws NumberFormatException.
		return value == null || value.isEmpty() ? null : new BigDecimal(value.trim());
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}

	/**
	 * Without exponent: 1000, not 1E+3.
	 */
	@Override
	public String parseValueToString(IContext context) {
		BigDecimal value = getValue(context);
		// No value gives the empty string, not null, which getValueFromString reads back as null,
		// so the round trip holds; for example, 1.5E+2 prints as 150.
		return value != null ? value.toPlainString() : "";
	}
}
