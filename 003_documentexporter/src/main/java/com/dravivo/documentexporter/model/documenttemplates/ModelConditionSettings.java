package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.model.enumerations.ModelCondition;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Visibility of a table row by the value of an attribute of the context object ("": always visible).
 */
public class ModelConditionSettings extends ModelElementImpl
{
	@ModelProperty(name = "Attribute")
	private String attribute = "";
	@ModelProperty(name = "Conditions")
	private List<ModelCondition> conditions = new ArrayList<>();

	public ModelConditionSettings(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttribute()
	{
		return attribute;
	}

	public List<ModelCondition> getConditions()
	{
		return conditions;
	}
}
