/*
 * An entity object whose values live in a map of members, one per attribute and association name.
 * getValue and setValue look the member up and delegate to it, and an unknown name fails. The
 * object's state follows its id alone: without one it is INSTANTIATED. copy clones every member
 * and re-parents it to the new object, which is how the scheme manager makes new objects from a
 * template. isManageableByCurrentUser reads the user's roles through a sudo clone and compares
 * their names with the roles the session may grant.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DravivoObjectImpl implements DravivoObject {

	private final MetaObject metaObject;
	// Filled by the scheme after the object has been made; the members point back at this object.
	private final Map<String, DravivoObjectMember<?>> members;
	private final LocalComponent component;
	/**
	 * Null until setId; getState reports INSTANTIATED while it is null, and copies start without
	 * one.
	 */
	private IDravivoIdentifier id;
	private boolean hasOwner;
	private boolean hasChangedBy;
	private boolean hasChangedDate;
	private boolean hasCreatedDate;

	public DravivoObjectImpl(MetaObject metaObject, Map<String, DravivoObjectMember<?>> members, LocalComponent component) {
		this.metaObject = metaObject;
		this.members = members;
		this.component = component;
	}

	/**
	 * A new object of the same entity with copies of this object's members, their values and
	 * states included, and no id.
	 */
	public DravivoObjectImpl copy() {
		// The map is handed to the new object before it is filled; the constructor keeps the
		// reference, so the puts below still land in the copy.
		Map<String, DravivoObjectMember<?>> copies = new HashMap<>(members.size());
		DravivoObjectImpl copy = new DravivoObjectImpl(metaObject, copies, component);
		try {
			for (Map.Entry<String, DravivoObjectMember<?>> member : members.entrySet()) {
				// The copied member must report the copy as its parent, since that is the object
				// whose map holds it.
				DravivoObjectMember<?> memberCopy = member.getValue().clone();
				memberCopy.setParentObject(copy);
				copies.put(member.getKey(), memberCopy);
			}
		} catch (CloneNotSupportedException e) {
			// Wraps the checked exception so copy declares none; a member that refuses cloning
			// aborts the whole copy, and the half-filled copy is not returned.
			throw new CoreRuntimeException(e);
		}
		// The attribute flags are carried over, but id stays null, so the copy is INSTANTIATED.
		copy.hasOwner = hasOwner;
		copy.hasChangedBy = hasChangedBy;
		copy.hasChangedDate = hasChangedDate;
		copy.hasCreatedDate = hasCreatedDate;
		return copy;
	}

	@Override
	public IDravivoIdentifier getId() {
		return id;
	}

	public void setId(IDravivoIdentifier id) {
		this.id = id;
	}

	@Override
	public String getType() {
		return metaObject.getName();
	}

	/**
	 * An object gets its id when it is first committed.
	 */
	@Override
	public ObjectState getState() {
		return id == null ? ObjectState.INSTANTIATED : ObjectState.NORMAL;
	}

	@Override
	public MetaObject getMetaObject() {
		return metaObject;
	}

	@Override
	public LocalComponent getComponent() {
		return component;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <M extends IDravivoObjectMember<?>> M getMember(IContext context, String memberName) {
		// The unchecked cast trusts the caller's type argument; a wrong M fails only where the
		// caller uses the result.
		M member = (M) members.get(memberName);
		if (member == null) {
			// Unknown names fail here, so getValue and setValue never silently ignore a missing
			// member.
			throw new CoreRuntimeException("Member '" + memberName + "' does not exist in object of type '" + getType() + "'");
		}
		return member;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(IContext context, String memberName) {
		return (T) this.<DravivoObjectMember<?>>getMember(context, memberName).getValue(context);
	}

	@Override
	public void setValue(IContext context, String memberName, Object value) {
		// Casting the member to take Object lets any value through the compiler; this method does
		// no type check of its own.
		this.<DravivoObjectMember<Object>>getMember(context, memberName).setValue(context, value);
	}

	@Override
	public Map<String, DravivoObjectMember<?>> getMembers(IContext context) {
		// A read-only view over the live map: later changes to the members show through, but
		// callers cannot add or remove entries.
		return Collections.unmodifiableMap(members);
	}

	@Override
	public List<DravivoObjectMember<?>> getChangedMembers(IContext context) {
		// A new list on each call, in the members map's iteration order; it is empty when no
		// member is CHANGED.
		List<DravivoObjectMember<?>> changed = new ArrayList<>();
		for (DravivoObjectMember<?> member : members.values()) {
			if (member.getState() == IDravivoObjectMember.MemberState.CHANGED) {
				changed.add(member);
			}
		}
		return changed;
	}

	@Override
	public boolean isManageableByCurrentUser(IContext context) {
		// The names of the roles the session may grant; each role of the user is checked against
		// this set.
		Set<String> grantable = context.getSession().getGrantableRoleNames();
		// The user's roles and their names are read through a sudo clone, not under the session's
		// own context.
		IContext sudo = context.createSudoClone();
		// Unchecked: the member's value is taken to be a list of role ids.
		List<IDravivoIdentifier> roleIds = getValue(sudo, "System.UserRoles");
		List<IDravivoObject> roles;
		try {
			roles = component.core().retrieveIdList(sudo, roleIds);
		} catch (CoreException e) {
			throw new CoreRuntimeException(e);
		}
		// One role outside the grantable set is enough to refuse; for example, user roles {Admin,
		// User} with grantable {User} gives false.
		for (IDravivoObject role : roles) {
			if (!grantable.contains(role.<String>getValue(sudo, "Name"))) {
				return false;
			}
		}
		// A user with roles, all of them grantable, is manageable; only a user without roles falls
		// through to the check below.
		if (!roles.isEmpty()) {
			return true;
		}
		Map<String, ModelUserRole> userRoles = component.projectStore().getUserRoles();
		// With no roles on the user, one session role whose model role manages users without roles
		// is enough; names not in the project store are skipped.
		for (String roleName : context.getSession().getUserRolesNames()) {
			ModelUserRole userRole = userRoles.get(roleName);
			if (userRole != null && userRole.getManageUsersWithoutRoles()) {
				return true;
			}
		}
		// No session role manages users without roles, so a user without roles is not manageable.
		return false;
	}

	public boolean hasOwnerAttribute() {
		return hasOwner;
	}

	public boolean hasChangedByAttribute() {
		return hasChangedBy;
	}

	@Override
	public boolean hasChangedDateAttribute() {
		return hasChangedDate;
	}

	public boolean hasCreatedDateAttribute() {
		return hasCreatedDate;
	}

	@Override
	public void setHasOwnerAttribute(boolean hasOwner) {
		this.hasOwner = hasOwner;
	}

	@Override
	public void setHasChangedByAttribute(boolean hasChangedBy) {
		this.hasChangedBy = hasChangedBy;
	}

	@Override
	public void setHasChangedDateAttribute(boolean hasChangedDate) {
		this.hasChangedDate = hasChangedDate;
	}

	@Override
	public void setHasCreatedDateAttribute(boolean hasCreatedDate) {
		this.hasCreatedDate = hasCreatedDate;
	}

	@Override
	public String toString() {
		// An object without an id prints id=null.
		return "[DravivoObject: type=" + getType() + ", id=" + id + "]";
	}
}
