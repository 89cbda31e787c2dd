package com.dravivo.webui.reporting.generation;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.data.DataTableSchema;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.reporting.ColumnType;
import com.dravivo.webui.reporting.DataSetResult;
import com.dravivo.webui.reporting.DateTimeFormat;
import com.dravivo.webui.reporting.internal.DataRange;
import com.dravivo.webui.reporting.register.AggregateAction;
import com.dravivo.webui.reporting.register.OQLQuery;
import com.dravivo.webui.reporting.register.ParameterInfo;
import com.dravivo.webui.reporting.register.Report;
import com.dravivo.webui.reporting.register.SeriesDefinition;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Gets the series data list of a report, through its action or its OQL query, ending with a series data result.
 */
public class SeriesDataGenerator
{
   private final IContext context;
   private final Report report;
   private final int offset;
   private final int limit;
   private final InternalCore core;
   private final SeriesParameterProcessor parameterProcessor;
   private final MathContext mathContext;
   private final ILogManager logManager;
   /**
    * Construct the series data generator with the parameters required to generate series data.
    * @param context
    * @param core
    * @param report
    * @param offset  the offset of the result set to start from
    * @param limit   the amount of objects from offset, to retrieve; 0 = no limit
    * @param logManager
    * @param parameterProcessor
    */
   private SeriesDataGenerator(Context context, InternalCore core, Report report, int offset, int limit, ILogManager logManager, SeriesParameterProcessor parameterProcessor)
   {
      this.context = context;
      this.report = report;
      this.offset = offset;
      this.limit = limit;
      this.core = core;
      this.logManager = logManager;
      this.parameterProcessor = parameterProcessor;
      // Ten significant digits with the project's decimal rounding mode, used only to round
      // AVERAGE rows of Integer columns.
      this.mathContext = new MathContext(10, context.getSession().getComponent().projectStore().getProjectSettings().getModelSettings().getDecimalRoundingMode());
   }

   /**
    * Get series data list based on the specified parameters:
    * @param context
    * @param core
    * @param report
    * @param parameterValues   actual parameter values provided in the form of a map, with the parameter names as the keys
    * @param offset   the offset of the result set to start from
    * @param limit    the amount of objects from offset, to retrieve; 0 = no limit
    * @param logManager
    * @return         series data list
    * @throws CoreException, UserException
    */
   public static SeriesDataResult getSeriesDataList(Context context, InternalCore core, Report report, Map<String, ? extends Object> parameterValues,  int offset, int limit, ILogManager logManager)
   throws CoreException, UserException
   {
      SeriesParameterProcessor parameterProcessor = new SeriesParameterProcessor(context, core, report, logManager);
      return (new SeriesDataGenerator(context, core, report, offset, limit, logManager, parameterProcessor)).getSeriesDataList(parameterValues);
   }

   /**
    * Get series information.
    */
   public SeriesDataResult getSeriesDataList(Map<String, ? extends Object> parameterValues)
   throws CoreException, UserException
   {
      /*
       * First get the series descriptions and parameter requirements from the report.
       * OQL-based and action-based require different parameters though.
       * For the latter in particular, context must be supplied.
       */
      List<SeriesDefinition> seriesDefinitions = report.getSeriesDefinitions();
      // May be null; getResultFromAction then reserves no parameter slots.
      Collection<ParameterInfo> parameterDefinitions = report.getInputParameters();

      /*
       * Construct a map of typed parameter values from the provided map of values.
       */
      Map<String, ParameterValueInstance> typedParameterValues = parameterProcessor.getTypedParameterValues(parameterDefinitions, parameterValues);

      /*
       * Get the queried series data list from the report.
       */
      DataSetResult seriesValues = getSeriesValues(context, seriesDefinitions, typedParameterValues, parameterDefinitions);

      /*
       * Collect the values per series, handling the aggregate rows and value formatting
       * before sending them to the client.
       */
      ArrayList<Integer> aggregateRows = null;
      List<List<? extends Object>> seriesList = new ArrayList<List<? extends Object>>();
      ArrayList<Object> intervalDescriptives = null;
      ColumnType intervalColumnType = null;
      // Index i addresses the series definition, the column type list and applicablePerColumn at
      // once, so column types must be added in series definition order.
      for (int i = 0; i != seriesDefinitions.size(); i++)
      {
         SeriesDefinition definition = seriesDefinitions.get(i);
         List<Object> values = seriesValues.getData(definition.getColumnName());
         // The series is a copy, so the edits below leave the DataSetResult's lists untouched; a
         // missing column yields an empty series.
         ArrayList<Object> series = values == null ? new ArrayList<Object>(0) : new ArrayList<Object>(values);

         List<ColumnType> seriesTypes = seriesValues.getColumnTypes();
         ColumnType colType = (seriesTypes != null) ? seriesTypes.get(i) : null;
         // Aggregates run before formatting. COUNT cells become strings here, so the
         // Decimal/Integer formatting skips them, while AVERAGE cells become BigDecimal and are
         // formatted afterwards.
         if (report.getAggregateActions() != null && report.getAggregateActions().size() > 0)
         {
            // aggregateRows stays null when the report has no aggregate actions.
            if (i == 0)
               aggregateRows = new ArrayList<Integer>(report.getAggregateActions().size());
            handleAggregatesBeforeSendingToClient(series, i, colType, aggregateRows);
         }
         if (colType != null)
            handleValueFormattingBeforeSendingToClient(series, colType);

         // A descriptive series supplies the interval labels instead of data. If several are
         // descriptive, the last one wins.
         if (!definition.isDescriptive())
            seriesList.add(series);
         else
         {
            intervalDescriptives = series;
            intervalColumnType = colType;
         }
      }

      // prepare result
      SeriesDataResult result = new SeriesDataResult(seriesList);
      result.setIntervalDescriptives(intervalDescriptives);
      result.setAggregateRows(aggregateRows);
      result.setTotalResultCount(seriesValues.getTotalResultCount());
      // An empty list is sent instead of null.
      result.setSeriesColumns(seriesValues.getColumnTypes() != null ? seriesValues.getColumnTypes() : new ArrayList<ColumnType>());
      result.setIntervalColumn(intervalColumnType);
      return result;
   }

   private void handleValueFormattingBeforeSendingToClient(List<Object> series, ColumnType colType)
   {
      if (colType.getPrimitiveType() == null)
         return;

      switch (colType.getPrimitiveType())
         {
         case DateTime :
            // Values are converted only when the first non-null value is still a Number. Already
            // converted or formatted values stay as they are.
            if (colType.getColumnFormat() != null &&
               colType.getColumnFormat() != DateTimeFormat.DEFAULT &&
               (getFirstNotNullValue(series) instanceof Number))
            {
               // replace the month or day of week number with a date to be able to format it correctly on the client
               // but only when the first value is indeed a number (this value wasn't formatted before)

               Calendar cal = TimeZoneUtil.getNewCalendarWithSessionTimeZone((Context) context);

               // Query month numbers are 1-based and Calendar months 0-based, so 3 becomes MONTH
               // 2, a date in March. The day of month is set to 1 and the other calendar fields
               // keep the current time in the session time zone.
               if (DateTimeFormat.MONTH_NAME.equals(colType.getColumnFormat()))
               {
                  cal.set(Calendar.DAY_OF_MONTH, 1);
                  for (int i = 0; i < series.size(); i++)
                  {
                     Object value = series.get(i);
                     if (value instanceof Number)
                     {
                        int monthNumber = ( (Number) value ).intValue() - 1; // make 0-based
                        cal.set(Calendar.MONTH, monthNumber);
                        series.set(i, cal.getTime());
                     }
                  }
               }
               else if (DateTimeFormat.WEEKDAY_NAME.equals(colType.getColumnFormat()))
               {
                  for (int i = 0; i < series.size(); i++)
                  {
                     Object value = series.get(i);
                     if (value instanceof Number)
                     {
                        // Calendar.DAY_OF_WEEK 1 is Sunday, so a value of 1 becomes a Sunday date.
                        int monthNumber = ( (Number) value ).intValue(); // under the hood, week day starts with number 1
                        cal.set(Calendar.DAY_OF_WEEK, monthNumber);
                        series.set(i, cal.getTime());
                     }
                  }
               }
            }
            break;
         /*
          * Format both BigDecimal and other numeric values, so that they are treated identically
          */
         case Decimal :
         // Long and AutoNumber columns are not formatted. Non-BigDecimal numbers go through
         // longValue, so any fractional part is dropped.
         case Integer :
            for (int i=0; i < series.size(); i++)
            {
               Object value = series.get(i);
               if (value instanceof Number) {
                  BigDecimal valueAsBigDecimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(((Number)value).longValue());
                  series.set(i, formatDecimal(valueAsBigDecimal));
               }
            }
            break;
         default:
            break;
      }
   }

   private void handleAggregatesBeforeSendingToClient(List<Object> series, int seriesIndex, ColumnType columnType, List<Integer> aggregateRows) throws CoreException
   {
      // Aggregate rows are the last N rows of every series, one per aggregate action in action
      // order. For example, 7 rows and 2 actions give data rows 0-4 and aggregate rows 5 and 6.
      if (series.size() < report.getAggregateActions().size())
         throw new CoreException("There must be " + report.getAggregateActions().size() + " aggregate row(s), but there are only " + series.size() + " rows to use for them.");
      int offset = series.size() - report.getAggregateActions().size();

      // The first series holds the row labels, so its aggregate cells are replaced by the
      // translated captions and their indexes recorded. A null caption key becomes the string
      // "null".
      if (seriesIndex == 0)
      {
         // fill in columns with the caption of each aggregate action
         int j = 0;
         for (int i = offset; i < series.size(); i++)
         {
            AggregateAction aggregateAction = report.getAggregateActions().get(j++);
            series.set(i, core.getInternationalizedString(context, String.valueOf(aggregateAction.getI18NCaptionKey())));
            aggregateRows.add(i);
         }
      }
      else
      {
         for (int i = 0; i < report.getAggregateActions().size(); i++)
         {
            AggregateAction aggregateAction = report.getAggregateActions().get(i);
            // applicablePerColumn is indexed by series index, and cells of columns an action does
            // not apply to are blanked to null.
            if (aggregateAction.getApplicablePerColumn().get(seriesIndex))
            {
               AggregateAction.AggregateFunctionType aggregateFunctionType = aggregateAction.getAggregateFunctionType();
               if (aggregateFunctionType != null)
               {
                  switch (aggregateFunctionType)
                  {
                  case AVERAGE:

                     if (columnType != null && IMetaPrimitive.PrimitiveType.Integer.equals(columnType.getPrimitiveType()))
                     {
                        Object object = series.get(offset + i);

                        if (object != null)
                        {
                           // The average goes through double and is rounded to 10 significant
                           // digits, so 7/3 becomes 2.333333333.
                           series.set(offset + i, new BigDecimal(((Number) object).doubleValue()).round(mathContext));
                        }
                     }
                     break;

                  case COUNT:

                     Object object = series.get(offset + i);

                     // Converted to a string so later numeric formatting leaves the count as is.
                     if (object != null)
                        series.set(offset + i, object.toString());

                     break;

                  case MAX:
                  case MIN:
                  case SUM:
                  default:
                     break;
                  }
               }
            }
            else
               series.set(offset + i, null);
         }
      }
   }

   private Object getFirstNotNullValue(List<Object> series)
   {
      if (series != null)
        for (int i = 0; i < series.size(); i++) {
           Object val = series.get(i);
           if (val != null)
              return val;
         }
      return null;
   }
   /**
    * Helper used by getSeriesDataList.
    * Based on the list of parameter values, delegate the actual retrieval to the OQL or action as defined for this report.
    * @param context
    * @param seriesDefinitions    series descriptions of this report.
    * @param parameterValues   Typed parameter values.
    * @param parameterDefinitions
    * @return             The series data list retrieved.
    * @throws CoreException
    */
   private DataSetResult getSeriesValues(IContext context, List<SeriesDefinition> seriesDefinitions, Map<String, ParameterValueInstance> parameterValues, Collection<ParameterInfo> parameterDefinitions) throws CoreException
   {
      OQLQuery oqlQuery = report.getOQLQuery();
      return (oqlQuery.isAction()) ? getResultFromAction(context, seriesDefinitions, oqlQuery, parameterValues, parameterDefinitions) : getResultFromOQL(seriesDefinitions, oqlQuery, parameterValues);
   }

   /**
    * Helper used by getSeriesValues, in case the series values are retrieved through a specialized action.
    * @param context
    * @param seriesDefinitions
    * @param oqlQuery
    * @param parameterValues
    * @param parameterDefinitions
    * @return
    * @throws CoreException
    */
   private DataSetResult getResultFromAction(IContext context, List<SeriesDefinition> seriesDefinitions, OQLQuery oqlQuery, Map<String, ParameterValueInstance> parameterValues, Collection<ParameterInfo> parameterDefinitions) throws CoreException
   {
      /*
       * Encapsulate the parameters into an object array, which will be passed on to the action.
       */
      int actionParamCount = (parameterDefinitions == null) ? 0 : parameterDefinitions.size();
      // Layout: [context, limit or null, offset or null, then one slot per parameter definition in
      // definition order]. A limit or offset of 0 is passed as null.
      Object[] actionParams = new Object[actionParamCount + 3];
      int j = 0;
      actionParams[j++] = context;
      actionParams[j++] = (limit > 0) ? Integer.valueOf(limit) : null;
      actionParams[j++] = (offset > 0) ? Integer.valueOf(offset) : null;

      /*
       * Fill in the array for the action parameters -- from the existing values, or null.
       * Identifiers are replaced by the objects they refer to.
       */
      if (parameterValues != null)
      {
         for (ParameterInfo param : parameterDefinitions)
         {
            ParameterValueInstance paramValue = parameterValues.get(param.getName());
            Object paramValueValue = (paramValue != null) ? paramValue.getValue() : null;

            if (paramValueValue instanceof IDravivoIdentifier)
               paramValueValue = core.retrieveId(context, (IDravivoIdentifier)paramValueValue);

            actionParams[j++] = paramValueValue;
         }
      }

      /*
       * Execute the action with the constructed parameters.
       */
      String actionName = oqlQuery.getModuleName().toLowerCase(Locale.ENGLISH) + ".datasets." + oqlQuery.getName();
      DataSetResult result = (DataSetResult) core.userActionCall(actionName).withParams(actionParams).execute(context);
      // Column types are appended in series definition order. A DateTime column with a non-default
      // format gets a format-based type.
      for(SeriesDefinition definition : seriesDefinitions)
      {
         ColumnType columnType = oqlQuery.getColumnType(definition.getColumnName());
         if(IMetaPrimitive.PrimitiveType.DateTime.equals(columnType.getPrimitiveType()) && definition.getFormat() != null && definition.getFormat() != DateTimeFormat.DEFAULT)
            columnType = new ColumnType(definition.getFormat());
         result.addColumnType(columnType);
      }
      return result;
   }

   /**
    * Helper used by getSeriesValues, in case the series values are retrieved through the OQL query directly.
    * @param seriesDefinitions
    * @param oqlQuery
    * @param parameterValues
    * @return
    * @throws CoreException
    */
   private DataSetResult getResultFromOQL(List<SeriesDefinition> seriesDefinitions, OQLQuery oqlQuery, Map<String, ParameterValueInstance> parameterValues) throws CoreException
   {
      String query = oqlQuery.getText();
      OQLTextGetRequest req = core.createOQLTextGetRequest();
      req.setQuery(query);
      setPagingInOQLRequest(req);
      setParameterValuesInOQLRequest(req, parameterValues);
      // Reuses the schema paging may have created, so paging and aggregate row definitions share
      // one schema.
      RetrievalSchema rs = (RetrievalSchema) Optional.ofNullable(req.getRetrievalSchema()).orElseGet(core::createRetrievalSchema);
      req.setRetrievalSchema(rs);
      // the OQL retrieval is executed without security
      final boolean isDirtyFixBreakingSite = true;
      req.setSecurityDisabled(isDirtyFixBreakingSite);

      // One definition per aggregate action, in order, including empty ones. Empty ones are not
      // sent to the schema but keep their position for includeEmptyRows.
      List<LinkedHashMap<String, AggregateFunction>> aggregateRowDefinitions = Optional.ofNullable(report.getAggregateActions()).orElse(Collections.emptyList()).stream().map(this::toAggregateRowDefinition).collect(Collectors.toList());
      aggregateRowDefinitions.stream().filter(e -> ! e.isEmpty()).forEach(rs::addAggregateRowDefinition);

      DataTable table = core.retrieveOQLDataTable(context, req);
      DataSetResult result = new DataSetResult(new LinkedHashMap<String, List<Object>>());
      result.setTotalResultCount(table.getTotalRowCount());
      for (SeriesDefinition seriesDefinition : seriesDefinitions)
         getSeriesDefinitionResultFromOQL(seriesDefinition, table, result, aggregateRowDefinitions);
      return result;
   }

   private LinkedHashMap<String, AggregateFunction> toAggregateRowDefinition(AggregateAction action)
   {
      List<SeriesDefinition> seriesDefinitions = report.getSeriesDefinitions();
      AggregateFunction aggregateFunction = getAggregateFunction(action);
      java.util.List<Boolean> applicablePerColumn = action.getApplicablePerColumn();

      LinkedHashMap<String, AggregateFunction> rowDef = new LinkedHashMap<>();

      // the first series (start with [0]) is skipped
      for(int i = 1; i < seriesDefinitions.size(); i++)
      {
         String columnName = seriesDefinitions.get(i).getColumnName();
         // applicablePerColumn needs an entry for every series index. A repeated column name keeps
         // the first definition.
         if (applicablePerColumn.get(i)
          && ! rowDef.containsKey(columnName))
            rowDef.put(columnName, aggregateFunction);
      }
      return rowDef;
   }

   public static AggregateFunction getAggregateFunction(AggregateAction action)
   {
      AggregateFunction aggregateFunction = null;
      // A null function type throws NullPointerException from the switch.
      switch (action.getAggregateFunctionType())
      {
        case COUNT:
           aggregateFunction = AggregateFunction.COUNT;
           break;
        case AVERAGE:
           aggregateFunction = AggregateFunction.AVG;
           break;
        case MAX:
           aggregateFunction = AggregateFunction.MAX;
           break;
        case MIN:
           aggregateFunction = AggregateFunction.MIN;
           break;
        case SUM:
           aggregateFunction = AggregateFunction.SUM;
           break;
        default:
           throw new CoreRuntimeException("Unknown report aggregate function: " + action.getAggregateFunctionType());
      }
      return aggregateFunction;
   }

   private void setPagingInOQLRequest(IOQLTextGetRequest request)
   {
      // Paging applies only with a positive limit; an offset without a limit is ignored. The total
      // count is requested only for the first page.
      if (limit > 0)
      {
         IRetrievalSchema schema = request.getRetrievalSchema();
         if (schema == null)
         {
            schema = core.createRetrievalSchema();
            request.setRetrievalSchema(schema);
         }

         if (offset == 0)
            request.setRetrieveCount(true);

         schema.setOffset(offset);
         schema.setAmount(limit);
      }
   }

   /**
    * Add the parameter values to the OQL request.
    * @param request
    * @param parameterValues
    */
   private void setParameterValuesInOQLRequest(IOQLTextGetRequest request, Map<String, ParameterValueInstance> parameterValues)
   {
      if (parameterValues != null)
      {
         IParameterMap paramMap = request.createParameterMap();
         for(ParameterValueInstance paramInfo : parameterValues.values())
         {
            Object value = paramInfo.getValue();
            // A single-element list is unwrapped so it is bound as a plain value or range.
            if(value instanceof List)
            {
               List<Object> list = (List<Object>) value;
               if(list.size() == 1)
                  value = list.get(0);
            }

            if (value instanceof DataRange)
            {
               // it is a date range
               DataRange range = (DataRange) value;
               paramMap.putRange(paramInfo.getName(), range.getBegin(), range.getEnd());
            }
            else if(value instanceof List)
            {
               // it is a list, perhaps with Date ranges
               List<Object> newList = new ArrayList<Object>();
               List<Object> valuesList = (List<Object>) value;
               for(int i = 0; i < valuesList.size(); i++)
               {
                  if(valuesList.get(i) instanceof com.dravivo.webui.reporting.internal.DataRange)
                  {
                     DataRange range = (DataRange) valuesList.get(i);
                     // Ranges inside a collection are passed as two-element arrays {begin, end}.
                     newList.add(new Object[]{range.getBegin(), range.getEnd()});
                  }
                  else newList.add(valuesList.get(i));
               }
               paramMap.putCollection(paramInfo.getName(), newList);
            }
            else
               paramMap.put(paramInfo.getName(), value);
         }
         request.setParameters(paramMap);
      }
   }

   private void getSeriesDefinitionResultFromOQL(SeriesDefinition seriesDefinition, DataTable table, DataSetResult result, List<LinkedHashMap<String, AggregateFunction>> aggregateRowDefinitions)
   {
      String columnName = seriesDefinition.getColumnName();
      DateTimeFormat format = seriesDefinition.getFormat();

      List<Object> list = new ArrayList<Object>();
      DataTableSchema tableSchema = table.getSchema();
      DataColumnSchema columnSchema = tableSchema.getColumnSchema(columnName);

      // A missing column logs the whole schema and fails the request.
      if(columnSchema == null)
      {
         ILogNode reportingLogNode = logManager.getLogNode("Reporting");
         reportingLogNode.error("Report data column schema: " + tableSchema);
         throw new CoreRuntimeException("This report hasn't configurated a column with name '" + columnName + "' or the OQL result is invalid.");
      }

      int columnIndex = columnSchema.getIndex();

      // Data rows come first and aggregate rows are appended after them, matching the last-N-rows
      // rule in handleAggregatesBeforeSendingToClient.
      List<? extends List<? extends DataRow>> rowBucket = splitRows(table.getRows());
      List<? extends DataRow> rows = rowBucket.get(0);
      List<? extends DataRow> nullRows = includeEmptyRows(aggregateRowDefinitions, rowBucket.get(1));

      rows.forEach(row -> populateSeriesResult(list, columnIndex, row));
      nullRows.forEach(row -> populateSeriesResult(list, columnIndex, row));

      // Null placeholder rows are filtered out before values are read for type detection.
      ColumnType columnType = determineColumnType(columnSchema, format, Stream.concat(rows.stream(), nullRows.stream()).filter(Objects::nonNull).map(row -> row.getValue(context, columnIndex)));
      result.addColumnType(columnType);
      result.setColumnValues(columnName, list);
   }

   private ColumnType determineColumnType(final DataColumnSchema dataColumnSchema, final DateTimeFormat dateTimeFormat, Stream<Object> valueStream)
   {
      final IMetaPrimitive metaPrimitive = dataColumnSchema.getMetaPrimitive();
      final IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive == null ? null : metaPrimitive.getType();
      // A non-default format wins for DateTime or untyped columns. Otherwise the meta primitive is
      // used, then the class of the first non-null value, else null.
      if(dateTimeFormat != null && (primitiveType == null || primitiveType.equals(IMetaPrimitive.PrimitiveType.DateTime)) && dateTimeFormat != DateTimeFormat.DEFAULT)
         return new ColumnType(dateTimeFormat);
      if(metaPrimitive != null)
         return new ColumnType(metaPrimitive);

      return valueStream.filter(Objects::nonNull).map(o -> new ColumnType(o.getClass())).findFirst().orElse(null);
   }

   private List<? extends List<? extends DataRow>> splitRows(final List<? extends DataRow> rows)
   {
      // partitioningBy always yields both keys, so both lists are non-null, possibly empty.
      Map<Boolean, List<DataRow>> rowBucket = rows.stream().collect(Collectors.partitioningBy(DataRow::isAggregateRow));
      return Arrays.asList(rowBucket.get(false), rowBucket.get(true));
   }

   private void populateSeriesResult(List<Object> list, int columnIndex, final IDataRow row)
   {
      // A null placeholder row contributes a null value, keeping positions aligned.
      list.add(Optional.ofNullable(row).map(r -> r.getValue(context, columnIndex)).orElse(null));
   }

   private List<? extends DataRow> includeEmptyRows(List<LinkedHashMap<String, AggregateFunction>> aggregateRows, List<? extends DataRow> rows)
   {
     Iterator<? extends DataRow> iterator = rows.iterator();
     // One entry per aggregate action. An empty definition or exhausted rows yields null. For
     // example, definitions [SUM, empty, COUNT] with two aggregate rows give [row1, null, row2].
     return aggregateRows.stream().map(r -> r.isEmpty() || !iterator.hasNext() ? null : (DataRow) iterator.next()).collect(Collectors.toList());
   }

   private static String formatDecimal(BigDecimal decimalValue)
   {
      // compareTo treats 0.00 and 0 alike as "0". Otherwise 12.500 gives "12.5" and 1E+2 gives
      // "100".
      return decimalValue.compareTo(BigDecimal.ZERO) == 0 ? "0" : decimalValue.stripTrailingZeros().toPlainString();
   }
}
