/*
 * Describes one access rule: create and delete permissions, an XPath constraint, the user roles it
 * covers and per-member access entries.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelAccessRule extends ModelElementImpl
{
	/**
	 * Create and delete both default to false, so a new rule grants neither until other values are
	 * set.
	 */
	@ModelProperty(name = "AllowCreate")
	private boolean allowCreate = false;
	@ModelProperty(name = "AllowDelete")
	private boolean allowDelete = false;
	@ModelProperty(name = "XPathConstraint")
	private String xPathConstraint = "";
	/**
	 * Role names are held as plain strings; this list and the member access list start empty and
	 * are returned as is, not copied.
	 */
	@ModelProperty(name = "AllowedUserRoles")
	private List<String> allowedUserRoles = new ArrayList<>();
	@ModelProperty(name = "MemberAccesses")
	private List<ModelMemberAccess> memberAccesses = new ArrayList<>();

	public ModelAccessRule(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getAllowCreate()
	{
		return allowCreate;
	}

	public boolean getAllowDelete()
	{
		return allowDelete;
	}

	public String getXPathConstraint()
	{
		return xPathConstraint;
	}

	public List<String> getAllowedUserRoles()
	{
		return allowedUserRoles;
	}

	public List<ModelMemberAccess> getMemberAccesses()
	{
		return memberAccesses;
	}
}
