/*
 * Builds, on each call of of, read-only sets of a user's role names and of the names of every role
 * those roles may grant. The user's role ids are read, each role object is fetched through the
 * session manager, and names are collected in first-seen order with duplicates dropped.
 */
package com.dravivo.basis.session;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The names of a user's roles and of the roles those roles may grant (System.grantableRoles), read
 * from the role objects the session manager holds.
 */
public final class RoleNames {
	private final Set<String> roleNames;
	private final Set<String> grantableRoleNames;

	private RoleNames(Set<String> roleNames, Set<String> grantableRoleNames) {
		// Wrapped read-only; the LinkedHashSets keep first-seen order.
		this.roleNames = Collections.unmodifiableSet(roleNames);
		this.grantableRoleNames = Collections.unmodifiableSet(grantableRoleNames);
	}

	public static RoleNames of(IDravivoObject userObject, IContext context, SessionManagerBase sessionManager) {
		// All reads below use this context. A sudo clone is made only when the given context is
		// not sudo already.
		IContext sudoContext = context.isSudo() ? context : context.createSudoClone();
		Set<String> roleNames = new LinkedHashSet<>();
		Set<String> grantableRoleNames = new LinkedHashSet<>();
		List<IDravivoIdentifier> roleIds = userObject.getValue(sudoContext, "System.UserRoles");
		// A role granted by several of the user's roles is named once. For example, roles A and B
		// both granting C give grantable names {C}.
		for (IDravivoIdentifier roleId : roleIds) {
			IDravivoObject role = sessionManager.getUserRole(roleId);
			roleNames.add(role.getValue(sudoContext, "Name"));
			List<IDravivoIdentifier> grantableIds = role.getValue(sudoContext, "System.grantableRoles");
			for (IDravivoIdentifier grantableId : grantableIds) {
				grantableRoleNames.add(sessionManager.getUserRole(grantableId).getValue(sudoContext, "Name"));
			}
		}
		return new RoleNames(roleNames, grantableRoleNames);
	}

	public Set<String> roleNames() {
		return roleNames;
	}

	public Set<String> grantableRoleNames() {
		return grantableRoleNames;
	}
}
