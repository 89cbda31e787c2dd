/*
 * Date-time attribute type with one flag, LocalizeDate, which defaults to true, so dates count as
 * localized unless set otherwise.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelDateTimeAttributeType extends ModelAttributeType
{
	@ModelProperty(name = "LocalizeDate")
	private boolean localizeDate = true;

	public ModelDateTimeAttributeType(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getLocalizeDate()
	{
		return localizeDate;
	}
}
