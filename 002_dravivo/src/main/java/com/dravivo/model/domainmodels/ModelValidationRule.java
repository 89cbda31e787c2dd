/*
 * One validation rule of an entity: the attribute it applies to by name, an error text and the
 * rule-specific settings in a ModelRuleInfo subclass.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelValidationRule extends ModelElementImpl
{
	@ModelProperty(name = "Attribute")
	private String attribute;
	@ModelProperty(name = "ErrorMessage")
	private ModelText errorMessage;
	/**
	 * No default: ruleInfo, like attribute and errorMessage, is null until set.
	 */
	@ModelProperty(name = "RuleInfo")
	private ModelRuleInfo ruleInfo;

	public ModelValidationRule(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttribute()
	{
		return attribute;
	}

	public ModelText getErrorMessage()
	{
		return errorMessage;
	}

	public ModelRuleInfo getRuleInfo()
	{
		return ruleInfo;
	}
}
