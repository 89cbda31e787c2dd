/*
 * Base for per-parameter access checks: it keeps the parameter description and the user's role
 * names for subclasses, and offers a shared test for role overlap.
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.webui.reporting.register.ParameterInfo;

import java.util.Iterator;
import java.util.Set;

public abstract class ParameterSecurity {
	protected ParameterInfo parameterInfo;
	protected Set<String> userRoleNames;

	public ParameterSecurity(ParameterInfo parameterInfo, Set<String> userRoleNames) {
		this.parameterInfo = parameterInfo;
		this.userRoleNames = userRoleNames;
	}

	/**
	 * True as soon as any specified role is held by the user; a null or empty user set, or a null
	 * specified set, gives false.
	 */
	protected static boolean hasRight(Set<String> userRoleNames, Set<String> specifiedUserRoleNames) {
		if (userRoleNames != null && userRoleNames.size() > 0 && specifiedUserRoleNames != null) {
			Iterator<String> it = specifiedUserRoleNames.iterator();
			while (it.hasNext()) {
				if (userRoleNames.contains(it.next())) {
					return true;
				}
			}
		}
		return false;
	}
}
