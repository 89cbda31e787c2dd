/*
 * Settings of a grid's export button, each a model property with a default: CSV format, at most
 * 10000 rows, a comma as delimiter, a dot as decimal separator, an empty group separator, and the
 * Excel hint, Excel date type and grid date format switches all off, as booleans start false.
 */
package com.dravivo.webui.model.forms;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.actions.client.ExportAction;

import java.util.UUID;

/**
 * A control bar button that exports the grid's rows to a CSV or an Excel file.
 */
public class ModelGridExportButton extends ModelElementImpl
{
	/**
	 * The CSV default is a value of ExportAction.ExportFormat, the enum that lists the formats
	 * this button can choose from.
	 */
	@ModelProperty(name = "ExportFormat")
	private ExportAction.ExportFormat exportFormat = ExportAction.ExportFormat.CSV;
	@ModelProperty(name = "MaxNumberOfRows")
	private long maxNumberOfRows = 10000;
	@ModelProperty(name = "Delimiter")
	private String delimiter = ",";
	@ModelProperty(name = "GenerateExcelHint")
	private boolean generateExcelHint;
	@ModelProperty(name = "UseExcelDateType")
	private boolean useExcelDateType;
	@ModelProperty(name = "UseGridDateFormat")
	private boolean useGridDateFormat;
	/**
	 * The separators are strings rather than characters, which lets the group separator be empty;
	 * the decimal separator starts as a dot.
	 */
	@ModelProperty(name = "DecimalSeparator")
	private String decimalSeparator = ".";
	@ModelProperty(name = "GroupSeparator")
	private String groupSeparator = "";

	public ModelGridExportButton(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ExportAction.ExportFormat getExportFormat()
	{
		return exportFormat;
	}

	public long getMaxNumberOfRows()
	{
		return maxNumberOfRows;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public boolean getGenerateExcelHint()
	{
		return generateExcelHint;
	}

	public boolean getUseExcelDateType()
	{
		return useExcelDateType;
	}

	public boolean getUseGridDateFormat()
	{
		return useGridDateFormat;
	}

	public String getDecimalSeparator()
	{
		return decimalSeparator;
	}

	public String getGroupSeparator()
	{
		return groupSeparator;
	}
}
