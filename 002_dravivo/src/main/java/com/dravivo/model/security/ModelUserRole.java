/*
 * A user role of project security: its name, whether it may manage users without roles, whether it
 * is a system administrator, and which roles it may grant.
 */
package com.dravivo.model.security;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelUserRole extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "ManageUsersWithoutRoles")
	private boolean manageUsersWithoutRoles = false;
	@ModelProperty(name = "IsSystemAdministrator")
	private boolean isSystemAdministrator = false;
	/**
	 * Role names are kept as plain strings rather than references, so ModelReader does not check
	 * that they name existing roles.
	 */
	@ModelProperty(name = "GrantableRoles")
	private List<String> grantableRoles = new ArrayList<>();

	public ModelUserRole(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public boolean getManageUsersWithoutRoles()
	{
		return manageUsersWithoutRoles;
	}

	public boolean getIsSystemAdministrator()
	{
		return isSystemAdministrator;
	}

	public List<String> getGrantableRoles()
	{
		return grantableRoles;
	}
}
