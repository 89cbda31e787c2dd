/*
 * A user session with its ids, user name, role names, grantable roles, time zone and system flag.
 * TimeZoneUtil uses the server default when getTimeZone is null.
 */
package com.dravivo.systemwideinterfaces.core;

import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public interface ISession {
    UUID getId();

    IDravivoIdentifier getUserId();

    String getUserName();

    Set<String> getUserRolesNames();

    Set<String> getGrantableRoleNames();

    TimeZone getTimeZone();

    boolean isSystemSession();
}
