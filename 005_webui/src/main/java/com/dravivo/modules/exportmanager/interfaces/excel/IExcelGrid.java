package com.dravivo.modules.exportmanager.interfaces.excel;

/**
 * A sheet of an Excel file, by column.
 */
public interface IExcelGrid {
	IExcelColumn getColumn(int index);
}
