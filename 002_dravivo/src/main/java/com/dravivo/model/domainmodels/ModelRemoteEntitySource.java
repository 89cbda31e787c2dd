/*
 * Abstract middle layer for remote entity sources; adds nothing to ModelEntitySource.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public abstract class ModelRemoteEntitySource extends ModelEntitySource
{
	public ModelRemoteEntitySource(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
