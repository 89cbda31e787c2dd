/*
 * A control bar button that holds the microflow it calls; ModelGridExtension looks among these
 * buttons for one whose microflow has a given qualified name.
 */
package com.dravivo.webui.model.forms;

import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * A control bar button that calls a microflow with the selection.
 */
public class ModelGridActionButton extends ModelElementImpl
{
	@ModelProperty(name = "Microflow")
	private ModelMicroflow microflow;

	public ModelGridActionButton(UUID id, ModelElement container)
	{
		super(id, container);
	}

	/**
	 * Null until the model sets a microflow, which ModelGridExtension checks before using it.
	 */
	public ModelMicroflow getMicroflow()
	{
		return microflow;
	}
}
