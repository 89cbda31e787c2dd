package com.dravivo.util.roles;

import com.dravivo.modelstorage.ProjectModelStore;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class RolesUtil {

	/**
	 * The names among the allowed ones that are user roles of the project; names of roles the
	 * project no longer has grant nothing.
	 */
	public static Set<String> getActualRoles(ProjectModelStore store, Collection<String> allowedUserRoles) {
		Set<String> roles = new LinkedHashSet<>(allowedUserRoles);
		roles.retainAll(store.getUserRoles().keySet());
		return roles;
	}
}
