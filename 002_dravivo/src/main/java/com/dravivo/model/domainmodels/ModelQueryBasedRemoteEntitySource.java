/*
 * Query-based remote entity source kind; it adds nothing to ModelRemoteEntitySource.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelQueryBasedRemoteEntitySource extends ModelRemoteEntitySource
{
	public ModelQueryBasedRemoteEntitySource(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
