/*
 * Holds a plain string attribute value. Text is kept unchanged, the initial value included, so ""
 * stays "" rather than becoming null as it does for the enum and number members.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoStringImpl extends DravivoObjectMemberImpl<String> {
	private static final long serialVersionUID = 1L;

	public DravivoStringImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	@Override
	public String getValueFromString(String value) {
		return value;
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
}
