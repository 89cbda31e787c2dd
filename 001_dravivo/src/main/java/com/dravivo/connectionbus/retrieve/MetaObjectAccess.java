/*
 * Describes one access rule on a meta object: its id, whether create and delete are allowed, an
 * XPath constraint, the user roles it applies to, and the member names it grants read and write
 * access to. Member names are gathered through the add methods into hash sets, and
 * providesReadAccess and providesWriteAccess are plain membership tests on those sets. It also
 * records the ids of other accesses that share its XPath constraint. The same object serves both
 * access interfaces, with runtimeMetaObjectAccess returning itself.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MetaObjectAccess implements IMetaObjectAccess, com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess {

    private UUID id;

    private boolean allowCreate;

    private boolean allowDelete;

    private String xpathConstraint;

    /**
     * Stored and returned as passed in, so whoever supplied the list still shares it.
     */
    private List<String> allowedUserRoles;

    // UUIDs of meta object accesses that share the same xpath constraint
    private Set<UUID> idsOfSameXPathConstraints = new HashSet<>();

    /**
     * A member name absent from this set is reported as not readable; adding the same name twice
     * has no effect.
     */
    private Set<String> readAccessMembers = new HashSet<>();

    private Set<String> writeAccessMembers = new HashSet<>();

    public MetaObjectAccess(UUID id, boolean allowCreate, boolean allowDelete, String xpathConstraint, List<String> allowedUserRoles) {
        this.id = id;
        this.allowCreate = allowCreate;
        this.allowDelete = allowDelete;
        this.xpathConstraint = xpathConstraint;
        this.allowedUserRoles = allowedUserRoles;
    }

    @Override
    public final UUID getId() {
        return id;
    }

    @Override
    public final boolean isAllowCreate() {
        return allowCreate;
    }

    @Override
    public final boolean isAllowDelete() {
        return allowDelete;
    }

    @Override
    public final String getXpathConstraint() {
        return xpathConstraint;
    }

    @Override
    public final List<String> getAllowedUserRoles() {
        return allowedUserRoles;
    }

    public final void addReadAccessMember(String memberName) {
        readAccessMembers.add(memberName);
    }

    public final void addWriteAccessMember(String memberName) {
        writeAccessMembers.add(memberName);
    }

    @Override
    public final Set<String> getReadAccessMembers() {
        return readAccessMembers;
    }

    @Override
    public final Set<String> getWriteAccessMembers() {
        return writeAccessMembers;
    }

    @Override
    public final boolean providesReadAccess(String memberName) {
        // Exact, case-sensitive string match; a name that was never added gives false.
        return readAccessMembers.contains(memberName);
    }

    @Override
    public final boolean providesWriteAccess(String memberName) {
        return writeAccessMembers.contains(memberName);
    }

    @Override
    public Set<UUID> getIdsOfSameXPathConstraints() {
        return idsOfSameXPathConstraints;
    }

    public void addMetaObjectAccessWithSameXPathConstraint(UUID uuid) {
        idsOfSameXPathConstraints.add(uuid);
    }
    
    public void setIdsOfSameXPathConstraints(Set<UUID> idsOfSameXPathConstraints) {
    	// Replaces the set reference rather than copying it, so later
    	// addMetaObjectAccessWithSameXPathConstraint calls write into the caller's set.
    	this.idsOfSameXPathConstraints = idsOfSameXPathConstraints;
    }

    @Override
    public com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess runtimeMetaObjectAccess() {
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (allowCreate ? 1231 : 1237);
        result = prime * result + (allowDelete ? 1231 : 1237);
        result = prime * result + ((allowedUserRoles == null) ? 0 : allowedUserRoles.hashCode());
        result = prime * result + ((readAccessMembers == null) ? 0 : readAccessMembers.hashCode());
        result = prime * result + ((writeAccessMembers == null) ? 0 : writeAccessMembers.hashCode());
        result = prime * result + ((xpathConstraint == null) ? 0 : xpathConstraint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so an instance of a subclass never equals a plain
        // MetaObjectAccess.
        if (getClass() != obj.getClass())
            return false;
        MetaObjectAccess other = (MetaObjectAccess) obj;
        if (allowCreate != other.allowCreate)
            return false;
        if (allowDelete != other.allowDelete)
            return false;
        if (allowedUserRoles == null) {
            if (other.allowedUserRoles != null)
                return false;
        } else if (!allowedUserRoles.equals(other.allowedUserRoles))
            return false;
        if (readAccessMembers == null) {
            if (other.readAccessMembers != null)
                return false;
        } else if (!readAccessMembers.equals(other.readAccessMembers))
            return false;
        if (writeAccessMembers == null) {
            if (other.writeAccessMembers != null)
                return false;
        } else if (!writeAccessMembers.equals(other.writeAccessMembers))
            return false;
        if (xpathConstraint == null) {
            if (other.xpathConstraint != null)
                return false;
        } else if (!xpathConstraint.equals(other.xpathConstraint))
            return false;
        return true;
    }
}
