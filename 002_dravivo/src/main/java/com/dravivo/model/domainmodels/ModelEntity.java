/*
 * Describes one entity of a module: attributes, indexes, validation and access rules, its
 * generalization and an optional source, and builds its qualified name from the containing module.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Without a Source the entity is stored locally; without a Generalization it is a persistable root.
 */
public class ModelEntity extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	/**
	 * Starts as a ModelNoGeneralization contained by this entity, so a fresh entity reports an
	 * empty generalization name and is persistable.
	 */
	@ModelProperty(name = "Generalization")
	private ModelGeneralizationBase generalization = new ModelNoGeneralization(null, this);
	@ModelProperty(name = "Attributes")
	private List<ModelAttribute> attributes = new ArrayList<>();
	@ModelProperty(name = "Indexes")
	private List<ModelIndex> indexes = new ArrayList<>();
	@ModelProperty(name = "ValidationRules")
	private List<ModelValidationRule> validationRules = new ArrayList<>();
	@ModelProperty(name = "AccessRules")
	private List<ModelAccessRule> accessRules = new ArrayList<>();
	/**
	 * Has no default and is null until set; code reading getSource must check for null.
	 */
	@ModelProperty(name = "Source")
	private ModelEntitySource source;

	public ModelEntity(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelGeneralizationBase getGeneralization()
	{
		return generalization;
	}

	public List<ModelAttribute> getAttributes()
	{
		return attributes;
	}

	public List<ModelIndex> getIndexes()
	{
		return indexes;
	}

	public List<ModelValidationRule> getValidationRules()
	{
		return validationRules;
	}

	public List<ModelAccessRule> getAccessRules()
	{
		return accessRules;
	}

	public ModelEntitySource getSource()
	{
		return source;
	}

	/**
	 * Module name, a dot and the entity name, e.g. Sales and Order give Sales.Order; a null name
	 * yields Sales.null.
	 */
	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	/**
	 * Casts the container, so any container other than a ModelModule makes this throw
	 * ClassCastException.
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
