package com.dravivo.modules.exportmanager.interfaces.excel;

import java.text.DateFormat;

/**
 * A cell: its content as text, read as its type says (a date in its date format).
 */
public interface IExcelCell {
	enum CellType {
		STRING, NUMERIC, DATE, BOOLEAN
	}

	void setContent(String content);

	void setCellType(CellType cellType);

	IExcelCellStyle getStyle();

	void setStyle(IExcelCellStyle style);

	void setDateFormat(DateFormat dateFormat);

	/**
	 * True when the date is in the user's time zone, false when it is in UTC.
	 */
	void setLocalize(boolean localize);
}
