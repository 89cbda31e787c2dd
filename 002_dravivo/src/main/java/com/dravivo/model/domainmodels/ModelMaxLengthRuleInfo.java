/*
 * Max-length validation rule holding one integer limit, which is 0 when not set; nothing here
 * checks that it is positive.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelMaxLengthRuleInfo extends ModelRuleInfo
{
	@ModelProperty(name = "MaxLength")
	private int maxLength = 0;

	public ModelMaxLengthRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public int getMaxLength()
	{
		return maxLength;
	}
}
