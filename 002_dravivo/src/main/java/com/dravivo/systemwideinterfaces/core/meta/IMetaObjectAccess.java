/*
 * An access rule. It gives create and delete rights, an XPath constraint, the user roles it
 * applies to, and the members it opens for reading or writing.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface IMetaObjectAccess {
    UUID getId();

    boolean isAllowCreate();

    boolean isAllowDelete();

    String getXpathConstraint();

    /**
     * RolesUtil.getActualRoles narrows such a list to the project's current user roles.
     */
    List<String> getAllowedUserRoles();

    Set<String> getReadAccessMembers();

    Set<String> getWriteAccessMembers();

    boolean providesReadAccess(String memberName);

    boolean providesWriteAccess(String memberName);

    Set<UUID> getIdsOfSameXPathConstraints();
}
