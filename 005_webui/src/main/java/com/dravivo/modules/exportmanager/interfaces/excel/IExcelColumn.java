package com.dravivo.modules.exportmanager.interfaces.excel;

public interface IExcelColumn {
	void setAutoSizeColumn(boolean autoSize);

	IExcelCell getCell(int row);

	/**
	 * The style of the column's cells; a cell's own style adds to it.
	 */
	IExcelCellStyle getStyle();

	void setStyle(IExcelCellStyle style);
}
