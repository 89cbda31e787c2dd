/*
 * Remote entity source kind that adds nothing to ModelRemoteEntitySource; its class alone
 * distinguishes it.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelMaterializedRemoteEntitySource extends ModelRemoteEntitySource
{
	public ModelMaterializedRemoteEntitySource(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
