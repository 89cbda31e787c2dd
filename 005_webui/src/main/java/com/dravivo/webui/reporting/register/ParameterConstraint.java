/*
 * Base of role-gated parameter constraints: holds an id and a set of role names that addUserRoles
 * merges without duplicates, while subclasses decide through shouldBeApplied.
 */
package com.dravivo.webui.reporting.register;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class ParameterConstraint {
	private UUID id;
	protected Set<String> userRoleNames = new HashSet<String>();

	public void addUserRoles(List<String> userRoleNames_) {
		userRoleNames.addAll(userRoleNames_);
	}

	public abstract boolean shouldBeApplied(Set<String> userRoleNames_);

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}
}
