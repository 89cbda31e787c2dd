/*
 * Required validation rule; it has no settings beyond its class.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelRequiredRuleInfo extends ModelRuleInfo
{
	public ModelRequiredRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
