/*
 * Converts each grid row, given as a data row or a stored object, into a list of typed export
 * values: numbers, dates or plain strings. getRowValues builds one attribute path per column and
 * either reads the attribute directly or hands the association steps to getReferenceValue, which
 * recurses through referenced objects or nested tables and joins the leaf values. Leaf values go
 * through getFormattedValue, which picks a representation by primitive type, with a
 * separator-aware decimal pattern for CSV and a date pattern chosen by the export settings. A
 * value is read only where the row or member grants read access; otherwise it stays null and
 * formats as empty.
 */
package com.dravivo.webui.export;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPathStep;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.actions.client.ExportAction;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelDateFormat;
import com.dravivo.webui.model.forms.ModelGridColumn;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns grid rows, which are either data rows or Dravivo objects, into typed export values,
 * honouring read access and the export settings.
 */
public class ExportDataFormatter {

  /**
   * Used for every value read, access check and language, locale and time zone lookup.
   */
  private final IContext context;
  /**
   * Export settings consulted here: output format, whether to use the grid's own date format, and
   * the group and decimal separators.
   */
  private final ExportInformation exportInformation;
  private final ICore core;
  private final ProjectModelStore projectStore;

  public ExportDataFormatter(IContext context, ICore core, ProjectModelStore projectStore, ExportInformation exportInformation) {
    this.context = context;
    this.projectStore = projectStore;
    this.exportInformation = exportInformation;
    this.core = core;
  }

  /**
   * Returns one value per column in column order, except primary key columns of data rows, which
   * are skipped, so the list can be shorter than the column count. asDateValue decides whether
   * DateTime values come back as date values or as plain strings.
   */
  public List<ExportFormattedValue> getRowValues(ModelColumnGrid columnGrid, Object rowOrObject, boolean asDateValue) throws CoreException {
    List<ExportFormattedValue> values = Lists.newArrayList();
    for (ModelGridColumn column : columnGrid.getColumns()) {
      // Column paths are relative to the grid entity, so the entity is prefixed before parsing.
      AttributePath path = new AttributePath(columnGrid.getEntity() + "/" + column.getAttributePath());
      // Special check for primary key in datatable
      if(rowOrObject instanceof DataRow) {
        // Only a concrete DataRow exposes its table schema; key columns found there are left out
        // of the export.
        DataColumnSchema columnSchema = ((DataRow) rowOrObject).getDataTable().getSchema().getColumnSchema(path.getAttributeName());
        if(columnSchema != null && columnSchema.isPrimaryKey()) {
          continue;
        }
      }
      ExportFormattedValue value;
      List<MetaObjectPathStep> pathSteps = path.getMetaObjectPath().getSteps();
      // No association steps means the attribute sits on the row itself.
      if (pathSteps.size() == 0) // Own attribute
        value = getPrimitiveValue(rowOrObject, column, path, asDateValue);
      else
        value = getReferenceValue(Lists.newArrayList(rowOrObject), pathSteps.iterator(), column, path, asDateValue);
      values.add(value);
    }
    return values;
  }

  /**
   * If the column is missing, read access is denied or the object is of another type, valueObject
   * stays null, which formats as an empty string, or as a null date string for DateTime
   * attributes.
   */
  private ExportFormattedValue getPrimitiveValue(Object object, ModelGridColumn column, AttributePath path, boolean asDateValue) {
    Object valueObject = null;
    if (object instanceof IDataRow) {
      IDataRow dataRow = (IDataRow) object;
      if (dataRow.hasColumn(path.getAttributeName()) && dataRow.hasReadAccess(dataRow.getColumnIndex(path.getAttributeName())))
        valueObject = dataRow.getValue(context, path.getAttributeName());
    } else if (object instanceof IDravivoObject) {
      IDravivoObjectMember objectMember = ((IDravivoObject) object).getMember(context, path.getAttributeName());
      if (objectMember.hasReadAccess(context))
        valueObject = objectMember.getValue(context);
    }
    return getFormattedValue(path.getMetaPrimitive(core), column, valueObject, asDateValue);
  }

  /**
   * Each call consumes one step from the shared iterator, so the recursion depth equals the number
   * of association steps and the iterator must not be reused afterwards.
   */
  private ExportFormattedValue getReferenceValue(List<? extends Object> objects, Iterator<MetaObjectPathStep> pathIterator, ModelGridColumn column, AttributePath path, boolean asDateValue) throws CoreException {
    if (!pathIterator.hasNext()) {
      // End of journey
      List<ExportFormattedValue> values = Lists.newArrayList();
      for (Object object : objects)
        values.add(getPrimitiveValue(object, column, path, asDateValue));

      List<String> stringValues = Lists.newArrayList();
      for (ExportFormattedValue value : values)
        stringValues.add(value.getValue());
      // A single numeric leaf stays numeric; several leaves, say three referenced objects holding
      // 1, 2 and 3, become the string "1,2,3".
      if (values.size() == 1 && values.get(0).isNumericalValue())
        return new ExportNumericalValue(values.get(0).getValue()); // If there is only 1 value, and the value is a number then the outcome should also be a number
      else {
        // skipNulls drops null date strings, and an empty list joins to an empty string.
        String value = Joiner.on(",").skipNulls().join(stringValues);
        // Date typing comes from the first value: the joined text is returned as a date value with
        // that value's format and localization flag, and empty text becomes null.
        if(!values.isEmpty() && values.get(0).isDateValue()) {
          ExportDateValue dateValue = (ExportDateValue) values.get(0);
          return new ExportDateValue(value.isEmpty() ? null : value, dateValue.getFormat(), dateValue.shouldLocalize());
        } else {
          return new ExportStringValue(value);
        }
      }
    }

    // To the next on the journey
    String currentStepName = pathIterator.next().getAssociationName();
    // More steps remain here, so the current hop must hold exactly one object; only the last
    // association may fan out into several. The initial call passes a single-element list.
    if (objects.size() != 1) {
      throw new DravivoRuntimeException("Association " + currentStepName + " should have only one value");
    }
    IMetaPrimitive metaPrimitive = path.getMetaPrimitive(core);
    // The default is returned whenever the association cannot be followed; for DateTime attributes
    // it still carries the column's date format, so empty cells stay typed as dates.
    ExportFormattedValue defaultValue = metaPrimitive.getType() == IMetaPrimitive.PrimitiveType.DateTime ?
      new ExportDateValue(null, getDateFormat(metaPrimitive, column), metaPrimitive.shouldLocalizeDate()) :
      new ExportStringValue("");
    ExportFormattedValue outputValue = defaultValue;
    Object object = objects.get(0);
    if (object instanceof IDataRow) {
      IDataRow row = (IDataRow) object;
      if (row.hasColumn(currentStepName) && row.hasReadAccess(row.getColumnIndex(currentStepName))) {
        Object value = row.getValue(context, currentStepName);
        // For a data row the association value is a nested table whose rows become the next
        // objects; any other value leaves the default.
        if (value instanceof IDataTable) {
          outputValue = getReferenceValue(((IDataTable) value).getRows(), pathIterator, column, path, asDateValue);
        }
      }
    } else if (object instanceof IDravivoObject) {
      IDravivoObjectMember member = ((IDravivoObject) object).getMember(context, currentStepName);
      if (member.hasReadAccess(context)) {
        Object value = member.getValue(context);
        if (value != null) {
          List<IDravivoObject> results = Lists.newArrayList();
          // A member value is either a list of identifiers or a single identifier, and the
          // referenced objects are fetched through core.
          if (value instanceof List)
            results.addAll(core.retrieveIdList(context, (List<IDravivoIdentifier>)value));
          else if (value instanceof IDravivoIdentifier)
            results.add(core.retrieveId(context, (IDravivoIdentifier) (value)));
          // An empty result keeps the default instead of recursing, which would otherwise throw on
          // a later step or yield an empty string at the end.
          if (results.size() > 0)
            outputValue = getReferenceValue(results, pathIterator, column, path, asDateValue);
        }
      }
    }
    return outputValue;
  }

  private ExportFormattedValue getFormattedValue(IMetaPrimitive primitive, ModelGridColumn column, Object value, boolean asDateValue) {
    // A null value of a non-date type becomes an empty string; a null DateTime value goes on so it
    // is still returned with its date format.
    if (primitive == null || isNoneDateValueNull(primitive, value))
      return new ExportStringValue(String.valueOf(value == null ? "" : value));

    // For CSV, decimals are formatted with the column's precision and the configured separators
    // before the type switch, so they never reach the plain numeric case.
    if (primitive.isDecimal() && exportInformation.exportFormat() == ExportAction.ExportFormat.CSV) {
      int decimalPrecision = column.getFormattingInfo().getDecimalPrecision();
      DecimalFormat format = getDecimalFormat(decimalPrecision);
      return new ExportNumericalValue(format.format(value));
    }

    switch (primitive.getType()) {
      case Integer:
      case Decimal:
      case Long:
        // Other numbers keep their default Java text form.
        return new ExportNumericalValue(String.valueOf(value));
      case DateTime: {
        DateFormat format = getDateFormat(primitive, column);
        String dateStringValue = value == null ? null : format.format(value);
        return asDateValue ? new ExportDateValue(dateStringValue, format, primitive.shouldLocalizeDate()) : new ExportStringValue(dateStringValue);
      }
      case Enum: {
        Map<String, IMetaEnumValue> enumValues = primitive.getEnumeration().getEnumValues();
        // Enum values are looked up by key; an unknown key falls back to the raw value's text.
        IMetaEnumValue metaEnumValue = enumValues.get(value);
        if (metaEnumValue == null)
          return new ExportStringValue(String.valueOf(value));
        return new ExportStringValue(core.getInternationalizedString(context, metaEnumValue.getI18NCaptionKey()));
      }
      case Boolean: {
        // True and false captions come from the project's system text keys, translated into the
        // context's language.
        Map<String,String> texts = projectStore.getSystemTextKeyMapping();
        if ((Boolean) value) {
          return new ExportStringValue(core.getInternationalizedString(context, texts.get("mxui.common.true")));
        } else {
          return new ExportStringValue(core.getInternationalizedString(context, texts.get("mxui.common.false")));
        }
      }
      case String:
      default: {
        return new ExportStringValue(String.valueOf(value));
      }
    }
  }

  /**
   * With the grid date format, the column's custom pattern or locale short style is used, widened
   * to four-digit years; otherwise fixed spreadsheet patterns are used. Localized dates then take
   * the context's time zone, all others UTC.
   */
  private DateFormat getDateFormat(IMetaPrimitive primitive, ModelGridColumn column) {
    DateFormat format = null;
    // Looked up by language code, the column's date format kind and its custom string; an empty
    // result means no custom pattern applies.
    String customDateFormat = projectStore.getCustomDateFormatPattern(
      core.getLanguage(context).getCode(),
      DateFormatHelper.toMxDateFormat(column.getFormattingInfo().getDateFormat()),
      column.getFormattingInfo().getCustomDateFormat());
    if (exportInformation.useGridDateFormat()) {
      if (!customDateFormat.isEmpty()) {
        format = new SimpleDateFormat(customDateFormat, core.getLocale(context));
      } else {
        format = getDateFormat(column.getFormattingInfo().getDateFormat());
      }

      // Ensures that the year is always written with four digits.
      if (format instanceof SimpleDateFormat) {
        String dateFormatPattern = ((SimpleDateFormat) format).toPattern();
        // For example "dd/MM/yy" becomes "dd/MM/yyyy"; a pattern already holding "yyyy" is kept.
        if (!dateFormatPattern.contains("yyyy")) {
          dateFormatPattern = dateFormatPattern.replace("yy", "yyyy");
        }
        // Rebuilt even when unchanged so the locale is always the context's.
        format = new SimpleDateFormat(dateFormatPattern, core.getLocale(context));
      }
    } else {
      if (!customDateFormat.isEmpty()) {
        format = getExcelStandardDateFormatBasedOnCustomString(customDateFormat);
      } else {
        format = getExcelStandardDateFormat(column);
      }
    }
    if (primitive.shouldLocalizeDate())
      TimeZoneUtil.setTimeZone(format, false, context);
    else
      format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
    return format;
  }

  /**
   * True only for a null value whose type is not DateTime.
   */
  private boolean isNoneDateValueNull(IMetaPrimitive primitive, Object value) {
    return value == null && primitive.getType() != IMetaPrimitive.PrimitiveType.DateTime;
  }

  /**
   * Fixed, locale-independent patterns; custom columns derive theirs from the custom string.
   */
  private DateFormat getExcelStandardDateFormat(ModelGridColumn column) {
    DateFormat excelFormat = null;
    switch (column.getFormattingInfo().getDateFormat()) {
      case DATE:
        excelFormat = new SimpleDateFormat("yyyy-MM-dd");
        break;
      case TIME:
        excelFormat = new SimpleDateFormat("HH:mm:ss");
        break;
      case DATETIME:
        excelFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        break;
      case CUSTOM:
        excelFormat = getExcelStandardDateFormatBasedOnCustomString(column.getFormattingInfo().getCustomDateFormat());
        break;
      default:
        throw new DravivoRuntimeException("Unknown date format: " + column.getFormattingInfo().getDateFormat());
    }
    return excelFormat;
  }

  /**
   * Date letters y, M or d add "yyyy-MM-dd"; time letters h, m or s add "HH:mm:ss". M and m are
   * matched case-sensitively to tell month from minute. For example "d MMM yyyy HH:mm" gives
   * "yyyy-MM-dd HH:mm:ss", "HH:mm" gives "HH:mm:ss", and a string with none of these falls back to
   * the date pattern.
   */
  private DateFormat getExcelStandardDateFormatBasedOnCustomString(String customDateFormatString) {
    StringBuilder excelDateFormatBuilder = new StringBuilder();
    if(StringUtils.containsIgnoreCase(customDateFormatString,"y") ||
      StringUtils.contains(customDateFormatString,"M") ||
      StringUtils.containsIgnoreCase(customDateFormatString,"d")) {
        excelDateFormatBuilder.append("yyyy-MM-dd");
    }
    if(StringUtils.containsIgnoreCase(customDateFormatString,"h") ||
      StringUtils.contains(customDateFormatString,"m") ||
      StringUtils.containsIgnoreCase(customDateFormatString,"s")) {
        if(excelDateFormatBuilder.length() > 0)
          excelDateFormatBuilder.append(" ");
      excelDateFormatBuilder.append("HH:mm:ss");
    }
    if(excelDateFormatBuilder.length() == 0)
      excelDateFormatBuilder.append("yyyy-MM-dd");
    return new SimpleDateFormat(excelDateFormatBuilder.toString());
  }
  
  /**
   * For group ",", decimal "." and precision 2 the pattern is "#,##0.00", so 1234.5 becomes
   * "1,234.50". Only the first character of each separator setting is used.
   */
  private DecimalFormat getDecimalFormat(int decimalPrecision) {
    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    StringBuilder decimalFormatString = new StringBuilder();
    if(!exportInformation.groupSeparator().isEmpty()) {
      decimalFormatString.append("#,##");
      decimalFormatSymbols.setGroupingSeparator(exportInformation.groupSeparator().toCharArray()[0]);
    }
    decimalFormatString.append(0);
    if(!exportInformation.decimalSeparator().isEmpty() && decimalPrecision > 0) {
      decimalFormatString.append(".");
      decimalFormatSymbols.setDecimalSeparator(exportInformation.decimalSeparator().toCharArray()[0]);
    }
    for(int i = 0; i < decimalPrecision; i++) {
      decimalFormatString.append("0");
    }
    DecimalFormat decimalFormat = new DecimalFormat(decimalFormatString.toString(), decimalFormatSymbols);
    // Rounding follows the project's decimal rounding mode rather than the DecimalFormat default.
    decimalFormat.setRoundingMode(projectStore.getProjectSettings().getModelSettings().getDecimalRoundingMode());
    return decimalFormat;
  }

  /**
   * Maps the three standard kinds to the locale's short styles; any other kind, including CUSTOM,
   * throws, so custom columns in grid-format mode depend on a non-empty custom pattern.
   */
  private DateFormat getDateFormat(ModelDateFormat formatInfo) {
    DateFormat format;
    switch (formatInfo) {
      case DATE:
        format = DateFormat.getDateInstance(DateFormat.SHORT, core.getLocale(context));
        break;
      case TIME:
        format = DateFormat.getTimeInstance(DateFormat.SHORT, core.getLocale(context));
        break;
      case DATETIME:
        format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, core.getLocale(context));
        break;
      default: {
        throw new DravivoRuntimeException("Unknown date format '" + formatInfo + "'");
      }
    }
    return format;
  }
}
