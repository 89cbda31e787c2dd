package com.dravivo.webui.model.forms;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

/**
 * A widget of the web client, known by its id.
 */
public abstract class ModelWidget extends ModelElementImpl
{
	public ModelWidget(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
