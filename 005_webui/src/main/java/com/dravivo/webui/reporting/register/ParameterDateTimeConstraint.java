/*
 * Describes a date interval constraint as a length such as MONTH plus a modifier such as LAST,
 * gated by user roles.
 */
package com.dravivo.webui.reporting.register;

import java.util.Iterator;
import java.util.Set;

public class ParameterDateTimeConstraint extends ParameterConstraint {
	public static enum DateTimeIntervalModifier {
		LAST, THIS, NEXT, PAST, FUTURE, ALWAYS
	}

	public static enum DateTimeIntervalLength {
		DAY, WEEK, PERIOD, MONTH, QUARTER, YEAR
	}

	private DateTimeIntervalModifier modifier;
	private DateTimeIntervalLength length;

	public ParameterDateTimeConstraint(DateTimeIntervalLength length,DateTimeIntervalModifier modifier){
		this.length = length;
		this.modifier = modifier;
	}

	public final DateTimeIntervalModifier getModifier() {
		return modifier;
	}

	public final DateTimeIntervalLength getLength() {
		return length;
	}

	@Override
	public boolean shouldBeApplied(Set<String> userRoleNames_) {
		Iterator<String> it = userRoleNames_.iterator();
		while (it.hasNext()) {
			if (this.userRoleNames.contains(it.next())) {
				return true;
			}
		}
		return false;
	}
}
