/*
 * One member access entry of an access rule: an attribute name, an association name and the rights
 * granted.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelMemberAccess extends ModelElementImpl
{
	@ModelProperty(name = "Attribute")
	private String attribute = "";
	@ModelProperty(name = "Association")
	private String association = "";
	/**
	 * Rights default to NONE, and both names start as empty strings rather than null.
	 */
	@ModelProperty(name = "AccessRights")
	private ModelMemberAccessRights accessRights = ModelMemberAccessRights.NONE;

	public ModelMemberAccess(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttribute()
	{
		return attribute;
	}

	public String getAssociation()
	{
		return association;
	}

	public ModelMemberAccessRights getAccessRights()
	{
		return accessRights;
	}
}
