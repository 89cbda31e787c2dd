/*
 * Holds an enumeration attribute's value as the identifier text of one of its values. The
 * enumeration is read from the primitive once, at construction. The initial value is parsed with
 * the same conversion as any other text.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * The value is the identifier of one of the enumeration's values.
 */
public class DravivoEnumImpl extends DravivoObjectMemberImpl<String> implements DravivoEnum {
	private static final long serialVersionUID = 1L;

	private final IMetaEnumeration enumeration;

	public DravivoEnumImpl(IMetaPrimitive primitive) {
		super(primitive);
		this.enumeration = primitive.getEnumeration();
	}

	@Override
	public IMetaEnumeration getEnumeration() {
		return enumeration;
	}

	@Override
	public String getValueFromString(String value) {
		// null and "" give no value. Any other text, even spaces only, is kept untrimmed and is
		// not checked against the enumeration's identifiers.
		return value == null || value.isEmpty() ? null : value;
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
}
