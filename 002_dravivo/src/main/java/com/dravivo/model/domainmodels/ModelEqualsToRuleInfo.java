/*
 * Equals-to validation rule data: a UseValue flag, true by default, beside a comparison value and
 * an attribute name that both start empty; this class stores all three and evaluates none.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelEqualsToRuleInfo extends ModelRuleInfo
{
	@ModelProperty(name = "UseValue")
	private boolean useValue = true;
	@ModelProperty(name = "EqualsToValue")
	private String equalsToValue = "";
	@ModelProperty(name = "EqualsToAttribute")
	private String equalsToAttribute = "";

	public ModelEqualsToRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getUseValue()
	{
		return useValue;
	}

	public String getEqualsToValue()
	{
		return equalsToValue;
	}

	public String getEqualsToAttribute()
	{
		return equalsToAttribute;
	}
}
