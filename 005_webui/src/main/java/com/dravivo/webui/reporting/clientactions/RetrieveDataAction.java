/*
 * Answers the web client's report data request. It finds the report by the id in the request and
 * passes the parameter values and the page window to the series generator. It then gathers the
 * generated series, the report's series descriptives, the interval descriptives, the aggregate
 * rows, the total count and the primitive type of each series column into one map.
 * ClientRequestHandler makes a new instance for each request and sets its context before it calls
 * execute.
 */
package com.dravivo.webui.reporting.clientactions;

import com.dravivo.logging.ILogManager;
import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.actions.client.ClientAction;
import com.dravivo.webui.actions.client.ClientActionNames;
import com.dravivo.webui.reporting.ColumnType;
import com.dravivo.webui.reporting.generation.SeriesDataGenerator;
import com.dravivo.webui.reporting.generation.SeriesDataResult;
import com.dravivo.webui.reporting.generation.SeriesDescriptivesInformation;
import com.dravivo.webui.reporting.register.Report;
import com.dravivo.webui.reporting.register.ReportRegister;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Retrieves the series of a report for the parameter values the client gives, a page of them from
 * offset (limit 0: all), with parameter security applied by the series generation.
 * Request: {"reportid": uuid, "parameters": {name: value}, "offset": n, "limit": n}.
 */
public class RetrieveDataAction extends ClientAction
{
   private final ReportRegister reportRegister;
   private final ILogManager logManager;

   public RetrieveDataAction(ReportRegister reportRegister, ILogManager logManager)
   {
      this.reportRegister = reportRegister;
      this.logManager = logManager;
      // ClientRequestHandler files this action under the name set here, so a request that names it
      // reaches execute.
      setName(ClientActionNames.ReportRetrieveData());
   }

   @Override
   public scala.collection.immutable.Map<String, Object> execute(JSONObject params) throws Exception
   {
      // A missing "reportid", or one that is not a UUID, throws here before any generation starts,
      // and the handler answers it as a failure.
      Report report = reportRegister.getReport(UUID.fromString(params.getString("reportid")));
      org.json.JSONObject parameters = params.optJSONObject("parameters");
      // Without "parameters" the generator gets an empty map.
      Map<String, Object> parameterValues = parameters == null ? new LinkedHashMap<>() : parameters.toMap();
      // optInt gives 0 for a missing key, so a request without offset and limit asks for all rows
      // from the first one.
      SeriesDataResult data = SeriesDataGenerator.getSeriesDataList(context(), reportRegister.getComponent().core(), report,
         parameterValues, params.optInt("offset"), params.optInt("limit"), logManager);

      Map<String, Object> result = new LinkedHashMap<>();
      result.put("series", data.getSeriesDataList());
      result.put("seriesDescriptives", SeriesDescriptivesInformation.getSeriesDescriptives(report));
      result.put("intervalDescriptives", data.getIntervalDescriptives());
      result.put("aggregateRows", data.getAggregateRows());
      result.put("totalCount", data.getTotalResultCount());
      List<Object> columns = new ArrayList<>();
      // A null column type stays a null entry, so the list keeps one position for each series
      // column. For example, two columns where the second has no type give a two-element list
      // whose second element is null.
      for (ColumnType column : data.getSeriesColumns())
         columns.add(column == null ? null : String.valueOf(column.getPrimitiveType()));
      result.put("seriesColumns", columns);
      return ActionUtil.toScalaResult1(result);
   }
}
