/*
 * Regular-expression validation rule; the expression is a string with no default, so it is null
 * until set, and it is not compiled here.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelRegExRuleInfo extends ModelRuleInfo
{
	@ModelProperty(name = "RegularExpression")
	private String regularExpression;

	public ModelRegExRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getRegularExpression()
	{
		return regularExpression;
	}
}
