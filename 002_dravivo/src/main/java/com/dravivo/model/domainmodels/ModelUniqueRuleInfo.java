/*
 * Unique validation rule; it carries no settings beyond its class.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelUniqueRuleInfo extends ModelRuleInfo
{
	public ModelUniqueRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
