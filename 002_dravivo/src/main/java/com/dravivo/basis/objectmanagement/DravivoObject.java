package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Map;

/**
 * An object of an entity, made of one member per attribute and association of its meta object.
 */
public interface DravivoObject extends IDravivoObject {

	@Override
	MetaObject getMetaObject();

	LocalComponent getComponent();

	@Override
	Map<String, DravivoObjectMember<?>> getMembers(IContext context);

	/**
	 * Whether the session may manage this user: each of the user's roles is one the session may
	 * grant, and the user has one unless a role of the session manages users without roles.
	 */
	boolean isManageableByCurrentUser(IContext context);

	void setHasOwnerAttribute(boolean hasOwner);

	void setHasChangedByAttribute(boolean hasChangedBy);

	void setHasChangedDateAttribute(boolean hasChangedDate);

	void setHasCreatedDateAttribute(boolean hasCreatedDate);
}
