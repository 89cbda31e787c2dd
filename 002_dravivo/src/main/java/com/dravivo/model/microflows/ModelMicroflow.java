/*
 * Holds one microflow of a module as read from the model file: its name, the names of the roles
 * allowed to run it, its typed parameters and its ordered actions.
 */
package com.dravivo.model.microflows;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Its actions run in order, each by the factory registered for the action's model class.
 */
public class ModelMicroflow extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "AllowedUserRoles")
	private List<String> allowedUserRoles = new ArrayList<>();
	@ModelProperty(name = "Parameters")
	private List<ModelMicroflowParameter> parameters = new ArrayList<>();
	/**
	 * Typed as ModelElement, an interface, so ModelReader demands a $type on every action.
	 */
	@ModelProperty(name = "Actions")
	private List<ModelElement> actions = new ArrayList<>();

	public ModelMicroflow(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public List<String> getAllowedUserRoles()
	{
		return allowedUserRoles;
	}

	public List<ModelMicroflowParameter> getParameters()
	{
		return parameters;
	}

	public List<ModelElement> getActions()
	{
		return actions;
	}

	/**
	 * Module "Shop" and name "CheckOut" give "Shop.CheckOut"; this relies on the container being a
	 * ModelModule.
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
