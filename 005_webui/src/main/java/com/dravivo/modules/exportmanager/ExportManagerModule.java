/*
 * Collects a sheet's cells in memory through IExcelGrid and writes them with Apache POI as a
 * single-sheet .xls file. Callers take a grid from createExcelGrid, fetch columns and cells by
 * index (each created on first use), set content, type and styles, and then pass the grid to
 * generateXLS. write walks columns and rows in ascending index order, lays each cell's style over
 * its column's, and reuses one POI CellStyle for each distinct style.
 */
package com.dravivo.modules.exportmanager;

import com.dravivo.basis.action.Context;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Builds Excel (.xls) files: a grid is filled column by column and then written into a file
 * document.
 */
public class ExportManagerModule {

	/**
	 * Returns an empty grid; columns and cells appear only when callers request them.
	 */
	public static IExcelGrid createExcelGrid() {
		return new ExcelGrid();
	}

	/**
	 * Writes the grid as the only sheet of an .xls file into the file document, under the name.
	 */
	public static IDravivoObject generateXLS(IContext context, IDravivoObject fileDocument, String fileName, IExcelGrid grid)
			throws IOException {
		// The whole file is built in memory and then stored as a byte stream; the cast to Context
		// fails for other IContext implementations.
		try (Workbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Throws ClassCastException for a grid that createExcelGrid did not make.
			write((ExcelGrid) grid, workbook);
			workbook.write(out);
			((Context) context).getSession().getComponent().core()
				.storeFileDocumentContent(context, fileDocument, fileName, new ByteArrayInputStream(out.toByteArray()));
		}
		return fileDocument;
	}

	/**
	 * Columns form the outer loop, so one row is shared by many columns.
	 */
	static void write(ExcelGrid grid, Workbook workbook) {
		Sheet sheet = workbook.createSheet();
		Map<String, CellStyle> styles = new HashMap<>();
		for (Map.Entry<Integer, ExcelColumn> column : grid.columns.entrySet()) {
			for (Map.Entry<Integer, ExcelCell> entry : column.getValue().cells.entrySet()) {
				// Looks the row up first, so later columns add their cells to the row an earlier
				// column created.
				Row row = sheet.getRow(entry.getKey()) != null ? sheet.getRow(entry.getKey()) : sheet.createRow(entry.getKey());
				Cell cell = row.createCell(column.getKey());
				ExcelCell content = entry.getValue();
				// The cell's settings win: the four font flags come as one group from whichever
				// side has bold set, and the data format is chosen the same way.
				ExcelCellStyle own = content.style.over(column.getValue().style);
				// A date cell with a SimpleDateFormat gets that pattern as its data format,
				// overriding any format from the styles.
				ExcelCellStyle style = content.cellType == IExcelCell.CellType.DATE && content.dateFormat instanceof SimpleDateFormat
					? own.withDataFormat(((SimpleDateFormat) content.dateFormat).toPattern()) : own;
				content.write(cell);
				// Plain cells keep the workbook default and create no style.
				if (!style.isPlain()) {
					// The cache is keyed by toString, so equal settings share one CellStyle; for
					// example, every bold cell with format 0.00 shares the key
					// true,false,false,false,0.00.
					cell.setCellStyle(styles.computeIfAbsent(style.toString(), key -> style.create(workbook)));
				}
			}
			// Runs after all of the column's cells are written, because autosizing measures their
			// contents.
			if (column.getValue().autoSize) {
				sheet.autoSizeColumn(column.getKey());
			}
		}
	}

	static class ExcelGrid implements IExcelGrid {
		final Map<Integer, ExcelColumn> columns = new TreeMap<>();

		@Override
		public IExcelColumn getColumn(int index) {
			// The same index always returns the same column.
			return columns.computeIfAbsent(index, i -> new ExcelColumn());
		}
	}

	static class ExcelColumn implements IExcelColumn {
		final Map<Integer, ExcelCell> cells = new TreeMap<>();
		boolean autoSize;
		/**
		 * setStyle replaces this with the caller's object, without copying it.
		 */
		ExcelCellStyle style = new ExcelCellStyle();

		@Override
		public void setAutoSizeColumn(boolean autoSize) {
			this.autoSize = autoSize;
		}

		@Override
		public IExcelCell getCell(int row) {
			// The same row returns the same cell, so repeated calls edit one cell.
			return cells.computeIfAbsent(row, r -> new ExcelCell());
		}

		@Override
		public IExcelCellStyle getStyle() {
			// Returns a copy, so edits have no effect until the copy is passed back through
			// setStyle.
			return style.copy();
		}

		@Override
		public void setStyle(IExcelCellStyle style) {
			this.style = (ExcelCellStyle) style;
		}
	}

	static class ExcelCell implements IExcelCell {
		String content;
		/**
		 * STRING by default, so content is written as text unless a type is set.
		 */
		CellType cellType = CellType.STRING;
		ExcelCellStyle style = new ExcelCellStyle();
		DateFormat dateFormat;
		/**
		 * Chooses the zone that turns a parsed instant into the wall-clock time written: the
		 * format's zone when true, UTC otherwise.
		 */
		boolean localize;

		@Override
		public void setContent(String content) {
			this.content = content;
		}

		@Override
		public void setCellType(CellType cellType) {
			this.cellType = cellType;
		}

		@Override
		public IExcelCellStyle getStyle() {
			return style.copy();
		}

		@Override
		public void setStyle(IExcelCellStyle style) {
			this.style = (ExcelCellStyle) style;
		}

		@Override
		public void setDateFormat(DateFormat dateFormat) {
			this.dateFormat = dateFormat;
		}

		@Override
		public void setLocalize(boolean localize) {
			this.localize = localize;
		}

		/**
		 * Content that does not read as the cell's type is written as text.
		 */
		void write(Cell cell) {
			// Null content writes nothing, but the cell still exists and can still get a style.
			if (content == null) {
				return;
			}
			try {
				switch (cellType) {
					case NUMERIC:
						// Accepts 12.5 or 1e3 but not 1,234; a NumberFormatException falls through
						// to text.
						cell.setCellValue(Double.parseDouble(content));
						return;
					case BOOLEAN:
						// Only true or false, in any case, counts; yes is written as text instead
						// of being parsed to false.
						if (content.equalsIgnoreCase("true") || content.equalsIgnoreCase("false")) {
							cell.setCellValue(Boolean.parseBoolean(content));
							return;
						}
						break;
					case DATE:
						if (dateFormat != null) {
							// The sheet shows the time of day as the text did, in the format's time zone.
							Date date = dateFormat.parse(content);
							// For example, 09:00 UTC is written as 11:00 when localize is set and
							// the format's zone is two hours ahead, and as 09:00 otherwise.
							cell.setCellValue(LocalDateTime.ofInstant(date.toInstant(),
								localize ? dateFormat.getTimeZone().toZoneId() : ZoneOffset.UTC));
							return;
						}
						break;
					default:
						break;
				}
			} catch (NumberFormatException | ParseException e) {
				// written as text below
			}
			// Reached for STRING, for content that fails its type's parse, and for DATE without a
			// format.
			cell.setCellValue(content);
		}
	}

	static class ExcelCellStyle implements IExcelCellStyle {
		/**
		 * Boxed, so null means not set; setTextDecoration sets all four together, so a null bold
		 * means the whole group is unset.
		 */
		Boolean bold, italic, underline, strikeout;
		String dataFormat;

		@Override
		public void setTextDecoration(boolean bold, boolean italic, boolean underline, boolean strikeout) {
			this.bold = bold;
			this.italic = italic;
			this.underline = underline;
			this.strikeout = strikeout;
		}

		@Override
		public void setDataFormat(String dataFormat) {
			this.dataFormat = dataFormat;
		}

		ExcelCellStyle copy() {
			ExcelCellStyle copy = new ExcelCellStyle();
			copy.bold = bold;
			copy.italic = italic;
			copy.underline = underline;
			copy.strikeout = strikeout;
			copy.dataFormat = dataFormat;
			return copy;
		}

		/**
		 * This style, with the other's settings where this one has none.
		 */
		ExcelCellStyle over(ExcelCellStyle other) {
			ExcelCellStyle result = copy();
			// The four flags move as one group, keyed on bold, because they are only ever set
			// together.
			if (bold == null) {
				result.bold = other.bold;
				result.italic = other.italic;
				result.underline = other.underline;
				result.strikeout = other.strikeout;
			}
			if (dataFormat == null) {
				result.dataFormat = other.dataFormat;
			}
			return result;
		}

		ExcelCellStyle withDataFormat(String format) {
			ExcelCellStyle result = copy();
			result.dataFormat = format;
			return result;
		}

		boolean isPlain() {
			return bold == null && dataFormat == null;
		}

		CellStyle create(Workbook workbook) {
			CellStyle style = workbook.createCellStyle();
			// Unboxing italic, underline and strikeout is possible because they are non-null
			// whenever bold is.
			if (bold != null) {
				Font font = workbook.createFont();
				font.setBold(bold);
				font.setItalic(italic);
				font.setUnderline(underline ? Font.U_SINGLE : Font.U_NONE);
				font.setStrikeout(strikeout);
				style.setFont(font);
			}
			if (dataFormat != null) {
				style.setDataFormat(workbook.createDataFormat().getFormat(dataFormat));
			}
			return style;
		}

		@Override
		public String toString() {
			// Serves as the style cache key in write, so any new field must be added here, or
			// styles that differ would share one CellStyle.
			return bold + "," + italic + "," + underline + "," + strikeout + "," + dataFormat;
		}
	}
}
