/*
 * Exports the rows of a client grid into a downloadable CSV or XLS file document. execute hands an
 * ExportCoreAction to the action manager and registers the returned future under the client's
 * async id. It then returns an empty result without waiting for the export. The core action takes
 * one of two exportGrid paths: an XPath query that is counted first and then retrieved in sort
 * order, or an explicit list of object ids. Each path checks the row count against the button's
 * limit and then, by export format, calls the CSV or the Excel writer; both writers use
 * ExportDataFormatter to turn each row into values in column order. The finished document is
 * flagged for deletion after download, committed, and sent to the client as download feedback.
 */
package com.dravivo.webui.actions.client;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.user.RetrieveXPathAggregateSchemaAction;
import com.dravivo.basis.action.user.RetrieveXPathSchemaRawAction;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.basis.util.DataType;
import com.dravivo.basis.util.LowMemoryOutputStream;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modules.exportmanager.ExportManagerModule;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelColumn;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.export.ExportDataFormatter;
import com.dravivo.webui.export.ExportDateValue;
import com.dravivo.webui.export.ExportFormattedValue;
import com.dravivo.webui.export.ExportInformation;
import com.dravivo.webui.feedback.DownloadFileFeedback;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelGridColumn;
import com.dravivo.webui.requesthandling.ClientContext;
import com.dravivo.webui.schemas.GridSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import scala.collection.immutable.Map;
import scala.concurrent.Future;

/**
 * Client action registered under the Export name. Its services are read from the component once,
 * at construction, and both export paths share them.
 */
public class ExportAction extends ClientAction {
	private final ProjectModelStore modelStore;
	private static final String LINE_BREAK = "\n";
	/**
	 * Number of rows fetched per retrieval in the XPath-based CSV export, read from the CSV export
	 * batch size setting and narrowed from long to int.
	 */
	private final int batchSize;
	private final WebUI webUI;
	private final SchemeManager schemeManager;
	private final LocalComponent component;
	private final InternalCore core;
	private final ActionManager actionManager;
	/**
	 * Ties the running export's future to the client's async id so the client can follow its
	 * progress.
	 */
	private final StoredAsyncActionRunner storedAsyncActionRunner;

	public ExportAction(LocalComponent component, WebUI webUI) {
		this.component=component;
		this.webUI=webUI;
		this.core=component.core();
		this.actionManager=component.actionManager();
		this.schemeManager=component.schemeManager();
		this.modelStore=webUI.getModelStore();
		this.storedAsyncActionRunner=new StoredAsyncActionRunner(webUI);
		this.setName(ClientActionNames.Export());
		this.batchSize=Long.valueOf(component.configuration().getCSVExportBatchSize()).intValue();
	}

	@Override
	public scala.collection.immutable.Map<String, Object> execute(
			JSONObject params) throws Exception {

		ExportCoreAction coreAction= new ExportCoreAction(context(), params);
		// getLong throws if the async id is missing from params, so the export is never started
		// without it.
		Long asyncActionID = params
				.getLong(ClientActionConstants.ASYNC_ID());
		// The export runs through the action manager; execute does not wait for the future, so
		// errors from the export surface through the stored async runner, not here.
		Future future=actionManager.execute(coreAction, new Object[0]);

		storedAsyncActionRunner.runWithStoreLegacy(asyncActionID, context(), future);

        return ActionUtil.toScalaResult1(Maps.<String,Object>newHashMap());
	}

	/**
	 * Non-static inner class, so it uses the outer action's core, component and export helpers.
	 * Its result map holds the produced file document under the MXOBJECT key.
	 */
	class ExportCoreAction extends CoreAction<java.util.Map<String, IDravivoObject>> {
		private final JSONObject params;

		public ExportCoreAction(ClientContext context, JSONObject params) {
			super(context);
			this.params = params;
		}

		@Override
		public ClientContext getContext() {
			// The cast holds because this action is only constructed with the outer action's
			// ClientContext.
			return (ClientContext) super.getContext();
		}

		@Override
		public java.util.Map<String, IDravivoObject> execute() throws Exception {

			String gridIdString = params.getString(ClientActionConstants.GRID_ID());
			String buttonIdString = params.getString(ClientActionConstants.BUTTON_ID());
			// UUID.fromString throws on a malformed id, which fails the action before any data is
			// retrieved.
			UUID gridId = UUID.fromString(gridIdString);
			UUID buttonId = UUID.fromString(buttonIdString);

			IDravivoObject document = null;
			// If an XPath is present, the query path is used and a SORT array is also required.
			// Otherwise a GUIDS array must be present.
			if (params.has(ClientActionConstants.XPATH())) {
				String xpath = params.getString(ClientActionConstants.XPATH());

				java.util.Map<String, String> sortMap = ActionUtil.buildSortMap(core, ActionUtil.getObjectType(xpath),
						params.getJSONArray(ClientActionConstants.SORT()));

				document = exportGrid(xpath, gridId, buttonId, sortMap);
			} else {

				JSONArray guids = params.getJSONArray(ClientActionConstants.GUIDS());

				List<? extends Object> itemGuids = ActionUtil.convertJSONArray(guids);

				List<IDravivoIdentifier> ids = toDravivoIdentifier(itemGuids);
				document = exportGrid(ids, gridId, buttonId);

			}

			// The flag is set before the commit so that the committed document carries it; both
			// steps use a sudo clone of the context.
			document.setValue(getContext().createSudoClone(), "DeleteAfterDownload",
					true);
			core.commit(getContext().createSudoClone(), document);
			DownloadFileFeedback feedback = new DownloadFileFeedback(
					document, false);
			getContext().addFeedback(feedback);
			return ImmutableMap.of(ClientActionConstants.MXOBJECT(), document);
		}

		private List<IDravivoIdentifier> toDravivoIdentifier(
				List<? extends Object> itemGuids) {
			List<IDravivoIdentifier> objects = Lists.newArrayList();

			for (Object itemGuid: itemGuids) {
				// Each element is cast to String, so a non-string entry in the GUIDS array throws
				// ClassCastException.
				DravivoIdentifier id = new DravivoIdentifier(component, (String) itemGuid);
				objects.add(id);
			}

			return objects;
		}
	}

	private IDravivoObject exportGrid(String xpath,
			UUID gridId, UUID buttonId,
			java.util.Map<String, String> sortMap) throws Exception {
		// Assumes the grid id refers to a ModelColumnGrid; any other grid kind fails the cast.
		ModelColumnGrid grid = (ModelColumnGrid) webUI.getGrid(gridId);

		GridSchema gridSchema = webUI.getGridSchema(grid.getId());

		ExportInformation exportInformation = ExportInformation.forButton(grid, buttonId);

		// Wraps the caller's XPath in COUNT( ) so the same constraint yields a row count without
		// fetching the rows.
		String countXPath = "COUNT("+xpath+")";

		RetrieveXPathAggregateSchemaAction action = new RetrieveXPathAggregateSchemaAction(context(),countXPath, gridSchema.createRetrievalSchema(),false, true);

		// A query timeout is applied only when the configuration defines one; otherwise the count
		// runs without a limit.
		if (core.getConfiguration().getClientQueryTimeout() != null) {
			action.setQueryExecutionTimeout(core.getConfiguration().getClientQueryTimeout()); }

		// The aggregate result is unboxed to long, so the action must return a Long here.
		long count = (long) action.execute();

		// The limit is checked before any row is fetched, so an oversized export fails without
		// loading data.
		validateNumberOfRows(count, exportInformation.maxNumberOfRows());

		if (exportInformation.exportFormat() == ExportFormat.CSV) {
			return this.exportToCSV(grid, exportInformation, gridSchema, count, xpath, sortMap);
		} else {
			return this.exportToExcel(grid, exportInformation, gridSchema, xpath, sortMap);
		}
	}

	private IDravivoObject exportGrid(List<IDravivoIdentifier> ids, UUID gridId, UUID buttonId)
			throws Exception {
		ModelColumnGrid grid = (ModelColumnGrid) webUI.getGrid(gridId);

		ExportInformation exportInformation = ExportInformation.forButton(grid, buttonId);

		// On the id path, the size of the requested list is what gets checked, before the objects
		// are retrieved.
		validateNumberOfRows(ids.size(), exportInformation.maxNumberOfRows());

		List<IDravivoObject> listOfObjects = core.retrieveIdList(context(), ids);

		if (exportInformation.exportFormat() == ExportFormat.CSV) {
			return this.exportToCSV(grid, exportInformation, listOfObjects);
		} else {
			return this.exportToExcel(grid, exportInformation, listOfObjects);
		}

	}

	/**
	 * Writes the CSV in batches: BOM, optional separator hint, header line, then one retrieval per
	 * batch appended to the same temp-backed stream.
	 */
	private IDravivoObject exportToCSV(
			ModelColumnGrid grid,
			ExportInformation exportInformation,
			GridSchema gridSchema, long count, String xPath,
			java.util.Map<String, String> sortMap) throws Exception {
		long i = 0;
		LowMemoryOutputStream bytes = null;
		Object document;

		// The stream is given the runtime temp path and is closed in the finally block even when
		// retrieval or storage fails.
		bytes = new LowMemoryOutputStream(component.runtime().getConfiguration()
				.getTempPath());

		try {
	        // UTF-8 byte order mark
	        bytes.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });

			if (exportInformation.generateExcelHint()) {
				generateExcelHint(exportInformation.delimiter(), bytes);
			}
			generateCSVHeaders(grid, exportInformation, bytes);

			// Offsets advance by batchSize until they reach count; for example, a count of 2500
			// with a batch size of 1000 gives retrievals at offsets 0, 1000 and 2000.
			for (; i < count; i += batchSize) {

				RetrieveXPathSchemaRawAction action = new RetrieveXPathSchemaRawAction(context(),xPath,false,false, gridSchema.createRetrievalSchema(),
						Long.valueOf(i).intValue(), batchSize, sortMap,true);
				if (core.getConfiguration().getClientQueryTimeout() != null)
					action.setQueryExecutionTimeout(core.getConfiguration().getClientQueryTimeout());
				DataTable table = (DataTable) action.execute();

				// Both branches feed generateCSVData, which accepts raw DataRows or
				// IDravivoObjects. When the schema has virtual attributes, the rows are first
				// turned into objects through the scheme manager.
				if(!gridSchema.hasVirtualAttributes()) {
					generateCSVData(table.getRows(), grid, exportInformation, bytes);	
				} else {
					List<IDravivoObject> listOfObjects = convertDataTableToMxObjects(table);
					generateCSVData(listOfObjects,  grid, exportInformation, bytes);
				}
			}

			// The stream is read only after every batch is written. The content is then stored in
			// a new private file document under a random file name.
			InputStream is = bytes.getInputStream();

			document = core.instantiate(context().createSudoClone(),
					"System.PrivateFileDocument");
			core.storeFileDocumentContent(context().createSudoClone(),(IDravivoObject) document,
					"export_grid_" + UUID.randomUUID() + ".csv", is);
		} finally {
			bytes.close();
		}

		return (IDravivoObject) document;
	}

	/**
	 * Variant for already-retrieved objects: the same BOM, hint and header are written, then all
	 * objects in one pass.
	 */
	private IDravivoObject exportToCSV(ModelColumnGrid grid, ExportInformation exportInformation,
			List<IDravivoObject> list) throws Exception {

		LowMemoryOutputStream bytes = null;
		Object document;
		bytes = new LowMemoryOutputStream(component.runtime().getConfiguration()
				.getTempPath());
		try {
			// Same three-byte UTF-8 byte order mark as the batched variant, written first so
			// readers detect the encoding.
			bytes.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });

			if (exportInformation.generateExcelHint()) {
				generateExcelHint(exportInformation.delimiter(), bytes);
			}
			generateCSVHeaders(grid, exportInformation, bytes);

			generateCSVData(list, grid, exportInformation, bytes);


			InputStream is = bytes.getInputStream();

			document = core.instantiate(context().createSudoClone(),
					"System.PrivateFileDocument");
			core.storeFileDocumentContent(context().createSudoClone(),(IDravivoObject) document,
					"export_grid_" + UUID.randomUUID() + ".csv", is);
		} finally {
			bytes.close();
		}

		return (IDravivoObject) document;

	}

	/**
	 * Writes a separator hint line; for example, a delimiter of ";" produces the line sep=;
	 * followed by a newline.
	 */
	private void generateExcelHint(String delimiter,
			LowMemoryOutputStream bytes)
					throws UnsupportedEncodingException, IOException {
		String line = "sep=" + delimiter + LINE_BREAK;
		bytes.write(line.getBytes("UTF-8"));

	}

	private void generateCSVHeaders(ModelColumnGrid grid,
			ExportInformation exportInformation,
			LowMemoryOutputStream bytes)
					throws IOException {

		List<String> headers = Lists.newArrayList();
		for (ModelGridColumn column : grid.getColumns()) {
			String header = core.getInternationalizedString(context(), getTitleKey(column));
			// Every header is wrapped in quotes, with embedded quotes doubled, so a caption of a
			// "b" becomes "a ""b""".
			headers.add("\"" + header.replaceAll("\"", "\"\"") + "\"");
		}
		// Headers are joined with the configured delimiter and end with a bare newline, like every
		// data line.
		String line = Joiner.on(exportInformation.delimiter()).join(headers)
				+ LINE_BREAK;
		bytes.write(line.getBytes("UTF-8"));

	}

	private void generateCSVData(
			List<? extends Object> list,
			ModelColumnGrid grid, ExportInformation exportInformation,
			LowMemoryOutputStream bytes)
					throws IOException, CoreException {
		// A formatter is created once per call, which means once per batch in the batched export.
		ExportDataFormatter exportDataFormat=new ExportDataFormatter(context(), core, modelStore, exportInformation);
		for (Object dataSource : list) {	

			List<String> currentLine = Lists.newArrayList();

			// Dates are requested as formatted text, because false is passed for the Excel date
			// type.
			List<ExportFormattedValue> values = exportDataFormat
					.getRowValues(grid, dataSource, false);

			for (ExportFormattedValue value : values) {
				if (value.getValue() == null) {
					// A null value is written as an empty quoted field.
					currentLine.add("\"\"");
				} else {
					String escapedValue = value.getValue().replaceAll("\"", "\"\"");
					// Quotes are doubled before the prefix step. Numeric values skip the prefix,
					// so -5 stays "-5", while a text value =A1 becomes a quoted field starting
					// with a tab.
					if (!value.isNumericalValue()) {
						// prefix leading formula characters so spreadsheets treat the value as text
						escapedValue = escapedValue.replaceFirst(
								"^([-+=@])", "\t$1");
					}
					currentLine.add("\"" + escapedValue + "\"");
				}
			}
			String line = Joiner.on(exportInformation.delimiter()).join(
					currentLine)
					+ LINE_BREAK;
			bytes.write(line.getBytes("UTF-8"));

		}
	}


	/**
	 * Excel export for an XPath: all rows come from a single retrieval with offset and amount 0,
	 * not in batches, and the count is not used.
	 */
	private IDravivoObject exportToExcel(ModelColumnGrid grid,
			ExportInformation exportInformation,
			GridSchema gridSchema,
			String xPath, java.util.Map<String, String> sortMap) throws Exception {

		IExcelGrid excelSheet = ExportManagerModule
				.createExcelGrid();

		// Headers go in row 0, which is why the data rows start at row 1.
		generateExcelHeaders(grid, excelSheet);

		RetrieveXPathSchemaRawAction action = new RetrieveXPathSchemaRawAction(context(),xPath,false,false, gridSchema.createRetrievalSchema(),
				0, 0, sortMap,true);
		if (core.getConfiguration().getClientQueryTimeout() != null)
			action.setQueryExecutionTimeout(core.getConfiguration()
					.getClientQueryTimeout());
		DataTable table = (DataTable) action.execute();

		if(!gridSchema.hasVirtualAttributes()) {
			generateExcelData(table.getRows(),
					grid, exportInformation, excelSheet);
		} else {
			List<IDravivoObject> listOfObjects = convertDataTableToMxObjects(table);
			generateExcelData(listOfObjects, grid, exportInformation, excelSheet);
		}

		// generateXLS fills a new private file document, instantiated through a sudo clone, with a
		// random .xls name and returns it.
		return ExportManagerModule.generateXLS(context().createSudoClone(),
				core.instantiate(context().createSudoClone(), "System.PrivateFileDocument"), "export_grid_" + UUID.randomUUID() + ".xls", excelSheet);
	}


	private IDravivoObject exportToExcel(
			ModelColumnGrid grid,
			ExportInformation exportInformation,
			List<IDravivoObject> list)
					throws Exception {

		IExcelGrid excelSheet = ExportManagerModule
				.createExcelGrid();

		generateExcelHeaders(grid, excelSheet);

		generateExcelData(list, grid, exportInformation, excelSheet);
		return ExportManagerModule.generateXLS(context().createSudoClone(),
				core.instantiate(context().createSudoClone(), "System.PrivateFileDocument"), "export_grid_" + UUID.randomUUID() + ".xls", excelSheet);
	}

	private void generateExcelHeaders(
			ModelColumnGrid grid,
			IExcelGrid excelSheet) {
		int columncounter = 0;

		for (ModelGridColumn column : grid.getColumns()) {
			String titleKey = getTitleKey(column);

			if (titleKey == null) {
				continue;
			}

			// columncounter advances only for columns that are kept, so header positions follow
			// the order of the kept columns.
			IExcelColumn excelColumn = excelSheet.getColumn(columncounter);
			excelColumn.setAutoSizeColumn(true);
			IExcelCell excelHeaderCell = excelColumn.getCell(0);
			excelHeaderCell.setContent(core.getInternationalizedString(context(), titleKey));
			excelHeaderCell.setCellType(IExcelCell.CellType.STRING);
			IExcelCellStyle style = excelHeaderCell.getStyle();
			style.setTextDecoration(true, false, false, false);
			excelHeaderCell.setStyle(style);

			columncounter++;
		}
	}

	private void generateExcelData(
			List<? extends Object> list,
			ModelColumnGrid grid,
			ExportInformation exportInformation,
			IExcelGrid excelSheet)
					throws CoreException {
		// Starts at 1 because generateExcelHeaders fills row 0.
		int rowcounter = 1;

		ExportDataFormatter exportDataFormat=new ExportDataFormatter(context(), core, modelStore, exportInformation);
		// The same flag decides whether the formatter yields date values and whether Datetime
		// columns get DATE cells.
		boolean useDateType = exportInformation.useExcelDateType();
		for (Object dataRow : list) {
			List<ExportFormattedValue> currentRow = exportDataFormat
					.getRowValues(grid, dataRow, useDateType);

			// The values are in the same order as the columns
			for (int colIndex = 0; colIndex < grid.getColumns().size(); colIndex++) {
				ModelGridColumn column = grid.getColumns().get(colIndex);
				// currentRow.get throws if the formatter returns fewer values than the grid has
				// columns.
				buildCell(excelSheet, rowcounter, colIndex, column, currentRow.get(colIndex), useDateType);
			}
			rowcounter++;
		}
	}

	private void buildCell(IExcelGrid excelSheet,
			int rowcounter,
			int columncounter,
			ModelGridColumn column,
			ExportFormattedValue exportFormattedValue, boolean useDateType){
		IExcelColumn excelColumn = excelSheet.getColumn(columncounter);
		IExcelCell cell = excelColumn.getCell(rowcounter);

		IExcelCell.CellType cellType = getCellType(column, useDateType);

		// When no type is mapped, the cell keeps whatever default type the sheet gives it.
		if (cellType != null) {
			cell.setCellType(cellType);
		}

		IDataType.DataTypeEnum columnType = getColumnType(column);

		// The column style is set again for every row of a decimal column; for example, a
		// precision of 2 gives the format #,##0.00.
		if (columnType == IDataType.DataTypeEnum.Decimal) {
			//Set the column style to get the decimal precision formating for the cells in the column
			IExcelCellStyle style = excelColumn.getStyle();
			style.setDataFormat(getDecimalPattern(column.getFormattingInfo().getDecimalPrecision()));
			excelColumn.setStyle(style);
		}

		cell.setContent(exportFormattedValue.getValue());

		// The cast requires that isDateValue is true only for ExportDateValue instances.
		if (exportFormattedValue.isDateValue()) {
			ExportDateValue dateValue = (ExportDateValue) exportFormattedValue;
			cell.setDateFormat(dateValue.getFormat());
			cell.setLocalize(dateValue.shouldLocalize());
		}
	}

	/**
	 * AutoNumber, Integer, Long and Decimal map to NUMERIC; Datetime maps to DATE only when
	 * useDateType is set; Boolean maps to BOOLEAN; any other type returns null.
	 */
	private IExcelCell.CellType getCellType(ModelGridColumn column, boolean useDateType) {
		IExcelCell.CellType cellType = null;
		IDataType.DataTypeEnum columnType = getColumnType(column);

		if (columnType == IDataType.DataTypeEnum.AutoNumber
				|| columnType == IDataType.DataTypeEnum.Integer
				|| columnType == IDataType.DataTypeEnum.Long
				|| columnType == IDataType.DataTypeEnum.Decimal) {
			cellType = IExcelCell.CellType.NUMERIC;
		} else if (columnType == IDataType.DataTypeEnum.Datetime
				&& useDateType) {
			cellType = IExcelCell.CellType.DATE;
		} else if (columnType == IDataType.DataTypeEnum.Boolean) {
			cellType = IExcelCell.CellType.BOOLEAN;
		}
		return cellType;
	}

	private IDataType.DataTypeEnum getColumnType(ModelGridColumn column) {
		// A new DataType is built from the column kind string on each call, and buildCell calls
		// this twice per cell: once directly and once through getCellType.
		return new DataType(webUI.getRuntime().getMainComponent(),
				column.getColumnKindString()).getType();
	}

	private String getTitleKey(ModelGridColumn column) {
		// The caption's id serves as the key for the internationalized header text.
		return String.valueOf(column.getCaption().getId());
	}

	private String getDecimalPattern(int decimal) {
		// A precision of 0 gives #,##0; a precision of 3 gives #,##0. followed by three zeros,
		// that is #,##0.000.
		String pattern = decimal > 0 ? "#,##0." : "#,##0";
		for (int i = 0; i < decimal; i++) {
			pattern += "0";
		}
		return pattern;
	}

	/**
	 * Used when the schema has virtual attributes. Each raw row becomes an object through the
	 * scheme manager under the action's context, keeping the row order.
	 */
	private List<IDravivoObject> convertDataTableToMxObjects(DataTable table) throws CoreException {
		List<IDravivoObject> listOfObjects = Lists.newArrayList();
		IContext context = getContext();

		for (DataRow row: table.getRows()) {
			IDravivoObject newObject = schemeManager.getInstance(context, row);
			listOfObjects.add(newObject);
		}
		return listOfObjects;
	}

	public enum ExportFormat {
		EXCEL, CSV;
	}

	private static final String KEY_EXPORT_MAX_ROWS_EXCEEDED = "dravivo.platform.export_max_rows_exceeded";

	/**
	 * A count equal to the limit passes. For example, with a limit of 1000, 1000 rows pass and
	 * 1001 throw a UserException.
	 */
	private void validateNumberOfRows(long numberOfRows, long maxNumberOfRowsAllowed) {

		if(numberOfRows <= maxNumberOfRowsAllowed) {
			return;
		} else {
			// The message key is looked up in the model's system text mapping, then translated
			// with the limit as its second argument.
			String exceptionKeyText = (String) modelStore.getSystemTextKeyMapping().get(KEY_EXPORT_MAX_ROWS_EXCEEDED);
			String translatedMessage = core.getInternationalizedString(context(), exceptionKeyText, new Object[] {null, maxNumberOfRowsAllowed});
			throw new UserException(UserException.ExceptionCategory.Custom, translatedMessage);
		}
	}
}
