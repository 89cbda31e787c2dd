/*
 * Project security: the level, CHECKEVERYTHING unless the file says otherwise, and the user roles.
 */
package com.dravivo.model.security;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelProjectSecurity extends ModelElementImpl
{
	@ModelProperty(name = "SecurityLevel")
	private ModelSecurityLevel securityLevel = ModelSecurityLevel.CHECKEVERYTHING;
	/**
	 * ModelReader uses each role's Name as its whole qualified name, so two roles sharing a name,
	 * or a role and a module sharing one, fail the load.
	 */
	@ModelProperty(name = "UserRoles")
	private List<ModelUserRole> userRoles = new ArrayList<>();

	public ModelProjectSecurity(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelSecurityLevel getSecurityLevel()
	{
		return securityLevel;
	}

	public List<ModelUserRole> getUserRoles()
	{
		return userRoles;
	}
}
