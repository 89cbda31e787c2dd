/*
 * Holds what deleting either side of an association does: a deleting behaviour for parent and for
 * child, and an optional error text for each.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelDeleteBehavior extends ModelElementImpl
{
	/**
	 * Both sides default to DELETEMEBUTKEEPREFERENCES; the two error messages have no default and
	 * stay null until set, so readers must allow for null.
	 */
	@ModelProperty(name = "ParentDeleteBehavior")
	private ModelDeletingBehavior parentDeleteBehavior = ModelDeletingBehavior.DELETEMEBUTKEEPREFERENCES;
	@ModelProperty(name = "ChildDeleteBehavior")
	private ModelDeletingBehavior childDeleteBehavior = ModelDeletingBehavior.DELETEMEBUTKEEPREFERENCES;
	@ModelProperty(name = "ParentErrorMessage")
	private ModelText parentErrorMessage;
	@ModelProperty(name = "ChildErrorMessage")
	private ModelText childErrorMessage;

	public ModelDeleteBehavior(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelDeletingBehavior getParentDeleteBehavior()
	{
		return parentDeleteBehavior;
	}

	public ModelDeletingBehavior getChildDeleteBehavior()
	{
		return childDeleteBehavior;
	}

	public ModelText getParentErrorMessage()
	{
		return parentErrorMessage;
	}

	public ModelText getChildErrorMessage()
	{
		return childErrorMessage;
	}
}
