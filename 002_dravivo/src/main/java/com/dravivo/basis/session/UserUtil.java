package com.dravivo.basis.session;

import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ProjectModelStore;

public final class UserUtil {
	private UserUtil() {
	}

	/**
	 * Whether one of the user's roles is a system administrator role of the project.
	 */
	public static boolean isAdmin(User user, ProjectModelStore projectStore) {
		for (String roleName : user.getUserRoleNames()) {
			ModelUserRole role = projectStore.getUserRoles().get(roleName);
			if (role != null && role.getIsSystemAdministrator()) {
				return true;
			}
		}
		return false;
	}
}
