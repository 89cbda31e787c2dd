/*
 * A named regular expression of a module, keeping its pattern as plain text and deriving its
 * qualified name from the module that contains it.
 */
package com.dravivo.model.regularexpressions;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelRegularExpression extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "RegEx")
	private String regEx;

	public ModelRegularExpression(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public String getRegEx()
	{
		return regEx;
	}

	/**
	 * Module "Shop" and name "Email" give "Shop.Email", its key in ComponentModelStore.
	 */
	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	public ModelModule getModule()
	{
		return (ModelModule) getContainer();
	}
}
