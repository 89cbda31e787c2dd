/*
 * Holds a Long attribute value and parses text into it, the initial value included.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoLongImpl extends DravivoObjectMemberImpl<Long> implements DravivoLong {
	private static final long serialVersionUID = 1L;

	public DravivoLongImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	@Override
	public Long getValueFromString(String value) {
		// Only null and "" give null. " 7 " trims to 7, while blank text or a number past the long
		// range throws NumberFormatException.
		return value == null || value.isEmpty() ? null : Long.valueOf(value.trim());
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
}
