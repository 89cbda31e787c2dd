/*
 * Holds an Integer attribute value and turns text into it; the initial value is parsed with the
 * same conversion.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoIntegerImpl extends DravivoObjectMemberImpl<Integer> implements DravivoInteger {
	private static final long serialVersionUID = 1L;

	public DravivoIntegerImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	@Override
	public Integer getValueFromString(String value) {
		// Only null and "" give null. " 42 " trims to 42, while "  " trims to "" and, like
		// non-numbers or values past the int range, makes Integer.valueOf throw
		// NumberFormatException.
		return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
}
