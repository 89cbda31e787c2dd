/*
 * Abstract base for an entity's generalization, carrying the persistable flag and four
 * system-member flags; each subclass decides how the super entity's name is reported.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public abstract class ModelGeneralizationBase extends ModelElementImpl
{
	/**
	 * Persistable defaults to true, while the owner, changed-by, created-date and changed-date
	 * flags default to false, so a new entity has none of those members.
	 */
	@ModelProperty(name = "Persistable")
	private boolean persistable = true;
	@ModelProperty(name = "HasOwner")
	private boolean hasOwner = false;
	@ModelProperty(name = "HasChangedBy")
	private boolean hasChangedBy = false;
	@ModelProperty(name = "HasCreatedDate")
	private boolean hasCreatedDate = false;
	@ModelProperty(name = "HasChangedDate")
	private boolean hasChangedDate = false;

	public ModelGeneralizationBase(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getPersistable()
	{
		return persistable;
	}

	public boolean getHasOwner()
	{
		return hasOwner;
	}

	public boolean getHasChangedBy()
	{
		return hasChangedBy;
	}

	public boolean getHasCreatedDate()
	{
		return hasCreatedDate;
	}

	public boolean getHasChangedDate()
	{
		return hasChangedDate;
	}

	/**
	 * The qualified name of the super entity; empty at the root.
	 */
	public abstract String getGeneralization();
}
