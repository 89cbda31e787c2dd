package com.dravivo.webui.model.forms;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * How a widget shows a value: digit grouping and decimal places of numbers, the date format (the
 * custom pattern with CUSTOM) and enumeration values as text or image.
 */
public class ModelFormattingInfo extends ModelElementImpl
{
	@ModelProperty(name = "GroupDigits")
	private boolean groupDigits;
	@ModelProperty(name = "DecimalPrecision")
	private int decimalPrecision = 2;
	@ModelProperty(name = "DateFormat")
	private ModelDateFormat dateFormat = ModelDateFormat.DATE;
	@ModelProperty(name = "CustomDateFormat")
	private String customDateFormat = "";
	@ModelProperty(name = "EnumFormat")
	private ModelEnumFormat enumFormat = ModelEnumFormat.TEXT;

	public ModelFormattingInfo(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getGroupDigits()
	{
		return groupDigits;
	}

	public int getDecimalPrecision()
	{
		return decimalPrecision;
	}

	public ModelDateFormat getDateFormat()
	{
		return dateFormat;
	}

	public String getCustomDateFormat()
	{
		return customDateFormat;
	}

	public ModelEnumFormat getEnumFormat()
	{
		return enumFormat;
	}
}
