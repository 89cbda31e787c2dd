/*
 * Holds an XPath fragment that ObjectSecurity appends to its object query when the constraint
 * applies.
 */
package com.dravivo.webui.reporting.register;

import java.util.Iterator;
import java.util.Set;

public class ParameterObjectConstraint extends ParameterConstraint {
	private String xPathConstraint;

	public ParameterObjectConstraint(String xPathConstraint) {
		this.xPathConstraint = xPathConstraint;
	}

	public final String getXPathConstraint() {
		return xPathConstraint;
	}

	@Override
	public boolean shouldBeApplied(Set<String> userRoleNames_) {
		Iterator<String> it = userRoleNames_.iterator();
		while (it.hasNext()) {
			if (!this.userRoleNames.contains(it.next())) {
				return false;
			}
		}
		return true;
	}
}
