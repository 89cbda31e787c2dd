/*
 * Range validation rule data: the range kind plus, for each bound, a use-value flag, a literal
 * value and an attribute name.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelRangeRuleInfo extends ModelRuleInfo
{
	/**
	 * Defaults to BETWEEN with both use-value flags true; all four strings start empty.
	 */
	@ModelProperty(name = "TypeOfRange")
	private ModelRangeType typeOfRange = ModelRangeType.BETWEEN;
	/**
	 * Each flag and its two strings are kept side by side; this class only stores them and never
	 * checks which one is filled.
	 */
	@ModelProperty(name = "UseMinValue")
	private boolean useMinValue = true;
	@ModelProperty(name = "MinValue")
	private String minValue = "";
	@ModelProperty(name = "MinAttribute")
	private String minAttribute = "";
	@ModelProperty(name = "UseMaxValue")
	private boolean useMaxValue = true;
	@ModelProperty(name = "MaxValue")
	private String maxValue = "";
	@ModelProperty(name = "MaxAttribute")
	private String maxAttribute = "";

	public ModelRangeRuleInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelRangeType getTypeOfRange()
	{
		return typeOfRange;
	}

	public boolean getUseMinValue()
	{
		return useMinValue;
	}

	public String getMinValue()
	{
		return minValue;
	}

	public String getMinAttribute()
	{
		return minAttribute;
	}

	public boolean getUseMaxValue()
	{
		return useMaxValue;
	}

	public String getMaxValue()
	{
		return maxValue;
	}

	public String getMaxAttribute()
	{
		return maxAttribute;
	}
}
