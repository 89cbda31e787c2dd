package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Calls the Java action (a class name of the project's userlib) with the context and the named
 * variables, in order.
 */
public class ModelJavaActionCallAction extends ModelElementImpl
{
	@ModelProperty(name = "JavaAction")
	private String javaAction;
	@ModelProperty(name = "Arguments")
	private List<String> arguments = new ArrayList<>();

	public ModelJavaActionCallAction(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getJavaAction()
	{
		return javaAction;
	}

	public List<String> getArguments()
	{
		return arguments;
	}
}
