/*
 * A boolean member whose string form is read with Boolean.valueOf, both for parsing and for
 * initial values.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoBooleanImpl extends DravivoObjectMemberImpl<Boolean> implements DravivoBoolean {
	private static final long serialVersionUID = 1L;

	public DravivoBooleanImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	/**
	 * "true" in any case is true; anything else, the empty string included, is false.
	 */
	@Override
	public Boolean getValueFromString(String value) {
		// Boolean.valueOf treats null as false as well, so this never returns null, unlike the
		// other member types' parsers.
		return Boolean.valueOf(value);
	}

	@Override
	public void parseInitialValueFromString(String value) {
		// A string that is not true in any case sets the initial value to false, not to no value.
		setInitialValue(getValueFromString(value));
	}
}
