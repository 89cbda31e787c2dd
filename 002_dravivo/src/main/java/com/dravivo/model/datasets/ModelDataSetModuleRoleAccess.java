/*
 * Model element pairing a list of allowed user role names with a list of parameter access entries.
 * Both lists start empty, and the getters return the fields themselves, so a change made through a
 * getter changes the element.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelDataSetModuleRoleAccess extends ModelElementImpl
{
	@ModelProperty(name = "AllowedUserRoles")
	private List<String> allowedUserRoles = new ArrayList<>();
	@ModelProperty(name = "ParameterAccessList")
	private List<ModelDataSetParameterAccess> parameterAccessList = new ArrayList<>();

	public ModelDataSetModuleRoleAccess(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<String> getAllowedUserRoles()
	{
		return allowedUserRoles;
	}

	public List<ModelDataSetParameterAccess> getParameterAccessList()
	{
		return parameterAccessList;
	}
}
