package com.dravivo.basis.conf;

import java.util.Set;

/**
 * Provisional: the System.User and System.UserRole members each kind of session may see or change.
 */
public class UserPermissions {
	public static final Set<String> allUserMembers = Set.of("Name", "Password", "Active", "Blocked", "FailedLogins",
			"WebServiceUser", "LastLogin", "IsAnonymous", "System.UserRoles", "System.User_Language", "System.User_TimeZone");
	public static final Set<String> selfReadAccess = Set.of("Name", "Active", "Blocked", "WebServiceUser", "LastLogin",
			"IsAnonymous", "System.UserRoles", "System.User_Language", "System.User_TimeZone");
	public static final Set<String> selfWriteAccess = Set.of("Password", "System.User_Language", "System.User_TimeZone");
	public static final Set<String> userManagerReadAccess = allUserMembers;
	public static final Set<String> userManagerWriteAccess = Set.of("Name", "Password", "Active", "Blocked",
			"WebServiceUser", "System.UserRoles", "System.User_Language", "System.User_TimeZone");
	public static final Set<String> adminRoleMetaDataAccess = allUserMembers;
	public static final Set<String> otherRolesMetaDataAccess = Set.of("Name", "System.UserRoles", "System.User_Language",
			"System.User_TimeZone");
}
