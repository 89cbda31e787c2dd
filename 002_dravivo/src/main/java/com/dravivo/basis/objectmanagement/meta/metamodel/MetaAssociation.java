/*
 * Holds the metadata of a named association between a parent and a child MetaObject: its type,
 * owner, delete behaviour and message key for each side, and the roles allowed to see it. Fields
 * are filled through setters after construction. allowedRoles grows as
 * MetaObject.addMetaObjectAccess passes in the roles of each access rule that lists this
 * association as readable. hasMetaDataAccess then decides visibility from the session's roles,
 * with fixed permission lists when the parent is System.User.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.conf.Configuration;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MetaAssociation implements IMetaAssociation {

	private UUID modelGUID;
	private String name;
	private MetaObject parent;
	private MetaObject child;

	private DeleteBehaviourParent deleteBehaviourParent;
	private String i18nDeleteBehaviourParentMessageKey;

	private DeleteBehaviourChild deleteBehaviourChild;
	private String i18nDeleteBehaviourChildMessageKey;

	private AssociationType type;
	private AssociationOwner owner;

	/**
	 * Union of all roles added so far, with duplicates collapsed; it starts empty, so until roles
	 * are added only sudo contexts pass the general check.
	 */
	private final Set<String> allowedRoles = new HashSet<>();
	private final Configuration configuration;

	public MetaAssociation(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public final MetaObject getChild() {
		return child;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final AssociationOwner getOwner() {
		return owner;
	}

	@Override
	public final MetaObject getParent() {
		return parent;
	}
	
	@Override
	public final AssociationType getType() {
		return type;
	}

	public final void setChild(MetaObject child) {
		this.child = child;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setOwner(AssociationOwner owner) {
		this.owner = owner;
	}

	public final void setParent(MetaObject parent) {
		this.parent = parent;
	}

	public final void setType(AssociationType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Returns the name, which is null until setName is called.
		return getName();
	}

	@Override
	public DeleteBehaviourChild getDeleteBehaviourChild() {
		return this.deleteBehaviourChild;
	}

	@Override
	public DeleteBehaviourParent getDeleteBehaviourParent() {
		return this.deleteBehaviourParent;
	}

	public final void setDeleteBehaviourParent(DeleteBehaviourParent deleteBehaviour) {
		this.deleteBehaviourParent = deleteBehaviour;
	}

	public final void setDeleteBehaviourChild(DeleteBehaviourChild deleteBehaviourList) {
		this.deleteBehaviourChild = deleteBehaviourList;
	}
	
	@Override
	public final String getDeleteBehaviourParentMessageKey() {
		return this.i18nDeleteBehaviourParentMessageKey;
	}
	
	@Override
	public final String getDeleteBehaviourChildMessageKey() {
		return this.i18nDeleteBehaviourChildMessageKey;
	}
	
	public final void setI18NDeleteBehaviourParentMessageKey(String i18nKey) {
		this.i18nDeleteBehaviourParentMessageKey = i18nKey;
	}
	
	public final void setI18NDeleteBehaviourChildMessageKey(String i18nKey) {
		this.i18nDeleteBehaviourChildMessageKey = i18nKey;
	}

	public final void addAllowedRoles(Collection<String> roles) {
		// Adds to the role set and never replaces it; MetaObject calls this once for each access
		// rule that names this association.
		allowedRoles.addAll(roles);
	}

	public final boolean hasMetaDataAccess(IContext context) {
		if (context.isSudo()) {
			return true;
		}

		// Needs parent to be set. For a System.User parent, allowedRoles is not consulted: the
		// result depends only on this association's name and on whether the session holds the
		// configured admin role.
		if (parent.getName().equals("System.User")) {
			if(context.getSession().getUserRolesNames().contains(configuration.getAdminUserRoleName())) {
				if(UserPermissions.adminRoleMetaDataAccess.contains(name)) {
					return true;
				}
			}
			// An admin whose association name is not in the admin list also falls through to this
			// list.
			return UserPermissions.otherRolesMetaDataAccess.contains(name);
		}
		
		// True when the session shares at least one role with allowedRoles, e.g. allowed {Admin}
		// and session {User, Admin}.
		return !Collections.disjoint(allowedRoles, context.getSession().getUserRolesNames());
	}

	public void setModelGUID(UUID modelGUID) {
		this.modelGUID = modelGUID;
	}

	public UUID getModelGUID() {
		return modelGUID;
	}

	public final boolean isLocalToRemote() {
		// True when exactly one end is remote: a remote child with a local parent, or a local
		// child with a remote parent; both remote or both local give false. Both ends must be set.
		return (getChild().isRemote() && !getParent().isRemote() || !getChild().isRemote() && getParent().isRemote());
	}
}
