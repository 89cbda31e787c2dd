package com.dravivo.basis.conf;

import java.util.Set;

/**
 * The fixed access to the members of System.User: a user's own record, a user manager's, and which
 * members the session's roles may know of. The roles and the password of a user are left to user
 * managers; the login bookkeeping (LastLogin, FailedLogins, IsAnonymous) is written by the
 * runtime only.
 */
public final class UserPermissions {
	public static final Set<String> allUserMembers = Set.of("Name", "Password", "LastLogin", "Blocked", "Active",
		"FailedLogins", "WebServiceUser", "IsAnonymous", "System.UserRoles", "System.User_Language",
		"System.User_TimeZone");

	public static final Set<String> selfReadAccess = Set.of("Name", "LastLogin", "Blocked", "Active", "FailedLogins",
		"WebServiceUser", "IsAnonymous", "System.User_Language", "System.User_TimeZone");

	public static final Set<String> selfWriteAccess = Set.of("System.User_Language", "System.User_TimeZone");

	public static final Set<String> userManagerReadAccess = allUserMembers;

	public static final Set<String> userManagerWriteAccess = Set.of("Name", "Password", "Blocked", "Active",
		"WebServiceUser", "System.UserRoles", "System.User_Language", "System.User_TimeZone");

	public static final Set<String> adminRoleMetaDataAccess = allUserMembers;

	public static final Set<String> otherRolesMetaDataAccess = selfReadAccess;

	private UserPermissions() {
	}
}
