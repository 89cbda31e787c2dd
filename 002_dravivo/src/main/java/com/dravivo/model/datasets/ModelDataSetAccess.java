/*
 * Model element listing module role access entries. The list starts empty, and the getter returns
 * the field itself rather than a copy, so callers change the list in place.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelDataSetAccess extends ModelElementImpl
{
	@ModelProperty(name = "ModuleRoleAccessList")
	private List<ModelDataSetModuleRoleAccess> moduleRoleAccessList = new ArrayList<>();

	public ModelDataSetAccess(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelDataSetModuleRoleAccess> getModuleRoleAccessList()
	{
		return moduleRoleAccessList;
	}
}
