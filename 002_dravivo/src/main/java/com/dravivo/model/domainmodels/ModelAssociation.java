/*
 * Links a parent and a child entity, with owner, reference kind and delete behaviour, and names
 * itself from its module.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelAssociation extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Parent")
	private ModelEntity parent;
	@ModelProperty(name = "Child")
	private ModelEntity child;
	@ModelProperty(name = "Owner")
	private ModelAssociationOwner owner = ModelAssociationOwner.DEFAULT;
	@ModelProperty(name = "Type")
	private ModelAssociationType type = ModelAssociationType.REFERENCE;
	/**
	 * Built during field initialisation, which runs after super has stored the container, so the
	 * default behaviour's container is this association; its id is null.
	 */
	@ModelProperty(name = "DeleteBehavior")
	private ModelDeleteBehavior deleteBehavior = new ModelDeleteBehavior(null, this);

	public ModelAssociation(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelEntity getParent()
	{
		return parent;
	}

	public ModelEntity getChild()
	{
		return child;
	}

	public ModelAssociationOwner getOwner()
	{
		return owner;
	}

	public ModelAssociationType getType()
	{
		return type;
	}

	public ModelDeleteBehavior getDeleteBehavior()
	{
		return deleteBehavior;
	}

	/**
	 * Joins module name and association name with a dot, e.g. module Sales and name Order_Customer
	 * give Sales.Order_Customer.
	 */
	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	/**
	 * Casts the container, so an association held by anything but a ModelModule throws
	 * ClassCastException here and in getQualifiedName.
	 */
	public ModelModule getModule()
	{
		return (ModelModule) getContainer();
	}

	public UUID getDataStorageGuid()
	{
		return getId();
	}
}
