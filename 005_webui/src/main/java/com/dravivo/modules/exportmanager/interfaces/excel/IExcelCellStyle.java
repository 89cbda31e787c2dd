package com.dravivo.modules.exportmanager.interfaces.excel;

public interface IExcelCellStyle {
	void setTextDecoration(boolean bold, boolean italic, boolean underline, boolean strikeout);

	/**
	 * An Excel number format such as "#,##0.00".
	 */
	void setDataFormat(String dataFormat);
}
