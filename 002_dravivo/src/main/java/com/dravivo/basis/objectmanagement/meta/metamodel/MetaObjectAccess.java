package com.dravivo.basis.objectmanagement.meta.metamodel;

import java.util.List;
import java.util.UUID;

/**
 * An access rule of a meta object: the connection bus's MetaObjectAccess, built by the scheme.
 */
public class MetaObjectAccess extends com.dravivo.connectionbus.retrieve.MetaObjectAccess {

	public MetaObjectAccess(UUID id, boolean allowCreate, boolean allowDelete, String xpathConstraint, List<String> allowedUserRoles) {
		super(id, allowCreate, allowDelete, xpathConstraint, allowedUserRoles);
	}
}
