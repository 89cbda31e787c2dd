/*
 * A date-time member that keeps, from its meta primitive, whether the date is localized, and
 * parses strings through DateUtils.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

public class DravivoDateTimeImpl extends DravivoObjectMemberImpl<Date> implements DravivoDateTime {
	private static final long serialVersionUID = 1L;

	private final boolean localize;

	public DravivoDateTimeImpl(IMetaPrimitive primitive) {
		super(primitive);
		// Read once at construction; later changes to the primitive's setting are not seen by this
		// member.
		this.localize = primitive.shouldLocalizeDate();
	}

	@Override
	public boolean shouldLocalize() {
		return localize;
	}

	@Override
	public Date getValueFromString(String value) {
		// Null and the empty string both mean no date; any other string goes to
		// DateUtils.parseDate as it is, untrimmed.
		return value == null || value.isEmpty() ? null : DateUtils.parseDate(value);
	}

	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
}
