/*
 * Builds the register of report definitions that the web UI serves, from the model's data sets and
 * the navigation's report widgets. registerReports first turns each module's data sets into
 * OQLQuery objects keyed by "module.dataSet", with typed input parameters and, for Java sources,
 * typed columns. It then grants user roles to parameters, enum and boolean values and constraints,
 * either all roles or per the model's access lists. It then builds one Report per basic report or
 * chart widget, linking its query and adding aggregates and series. Last, it attaches attribute
 * names for object-typed drop-down parameters.
 */
package com.dravivo.webui.reporting.register;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.model.datasets.ModelDataSet;
import com.dravivo.model.datasets.ModelDataSetColumn;
import com.dravivo.model.datasets.ModelDataSetConstraintAccess;
import com.dravivo.model.datasets.ModelDataSetDateTimeConstraint;
import com.dravivo.model.datasets.ModelDataSetModuleRoleAccess;
import com.dravivo.model.datasets.ModelDataSetNumericConstraint;
import com.dravivo.model.datasets.ModelDataSetObjectConstraint;
import com.dravivo.model.datasets.ModelDataSetParameter;
import com.dravivo.model.datasets.ModelDataSetParameterAccess;
import com.dravivo.model.datasets.ModelDataSetParameterConstraint;
import com.dravivo.model.datasets.ModelJavaDataSetSource;
import com.dravivo.model.datasets.ModelOqlDataSetSource;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.model.forms.ModelWidget;
import com.dravivo.webui.model.reports.ModelAggregateFunctionEnum;
import com.dravivo.webui.model.reports.ModelBasicReport;
import com.dravivo.webui.model.reports.ModelBasicReportAggregate;
import com.dravivo.webui.model.reports.ModelBasicReportColumn;
import com.dravivo.webui.model.reports.ModelColumnFormat;
import com.dravivo.webui.model.reports.ModelReportChart;
import com.dravivo.webui.model.reports.ModelReportChartSeries;
import com.dravivo.webui.model.reports.ModelReportDropDown;
import com.dravivo.webui.model.reports.ModelReportParameter;
import com.dravivo.webui.reporting.ColumnType;
import com.dravivo.webui.reporting.DateTimeFormat;
import com.dravivo.webui.reporting.EnumConstant;
import com.dravivo.webui.reporting.EnumType;
import com.dravivo.webui.reporting.internal.ReportingRuntimeException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ReportRegister
{

  /**
   * Reports keyed by the id of the widget that defines them; registerReports clears and refills
   * this same map, so it stays empty until that method first runs.
   */
  private final Map<UUID, Report> reports = new HashMap<UUID, Report>();

  /**
   * Representation of an empty string value in an enumeration.
   */
  public static final String EMPTY_VALUE = "(empty)";

  /**
   * Representation of a not empty value in an enumeration.
   */
  public static final String NOT_EMPTY_VALUE = "(not empty)";

  private final LocalComponent component;

  private final WebUI webUI;

  public ReportRegister(final LocalComponent component, final WebUI webUI)
  {
    this.component = component;
    this.webUI = webUI;
  }

  public LocalComponent getComponent()
  {
    return component;
  }

  /**
   * Returns null when no report was registered under the id.
   */
  public Report getReport(final UUID id)
  {
    return reports.get(id);
  }

  /**
   * Gets the registered reports in the register.
   */
  public Collection<Report> getReports()
  {
    // Returns the map's live values view, so callers see the contents change when registerReports
    // clears and refills the map.
    return reports.values();
  }

  public void registerReports()
  {
    // Queries are loaded before the map is cleared, so an exception while loading leaves the
    // previously registered reports in place.
    Map<String, OQLQuery> oqlQueries = loadOqlQueries();

    reports.clear();

    registerReports(oqlQueries);
  }

  private Map<String, OQLQuery> loadOqlQueries()
  {
    // Maps each "module.dataSet" name to its query; every data set of every module gets an entry,
    // including data sets that are not OQL.
    Map<String, OQLQuery> oqlQueries = Maps.newHashMap();

    for (final ModelModule module : component.store().getModules())
    {

      final Map<String, OQLQuery> moduleOQLQueries = Maps.newHashMap();

      for (final ModelDataSet ds : module.getDocuments(ModelDataSet.class))
      {
        // Only OQL sources carry query text; any other source gets an empty string, which
        // registerReport rejects unless the query is marked as an action.
        final String queries = ds.getSource() instanceof ModelOqlDataSetSource ? ((ModelOqlDataSetSource) ds
            .getSource()).getQuery() : "";
        final OQLQuery oql = new OQLQuery(ds.getName(), queries);
        // Java sources are marked as actions and get their columns from the model; getColumnType
        // yields a null type for a null or unknown type name.
        if (ds.getSource() instanceof ModelJavaDataSetSource)
        {
          oql.setAction(true);
          for (final ModelDataSetColumn col : ((ModelJavaDataSetSource) ds.getSource()).getColumns())
          {
            final ColumnType columnType = getColumnType(col.getColumnType());
            oql.addColumn(col.getName(), columnType);
          }
        }

        oql.setModuleName(module.getName());
        // For example, module "Sales" and data set "Orders" give "Sales.Orders"; report widgets'
        // getDataSet values and readSecurityFromModel must use this same form to find the query.
        String qualifiedName = module.getName() + '.' + ds.getName();

        for (final ModelDataSetParameter parameter : ds.getParameters())
          oql.addInputParameter(getParameterType(parameter));

        moduleOQLQueries.put(qualifiedName, oql);
      }

      oqlQueries.putAll(moduleOQLQueries);
    }

    // Read security settings.
    if (component.projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING)
    {
      giveFullAccess(oqlQueries);
    }
    else
    {
      for (final ModelModule module : component.store().getModules())
      {
        readSecurityFromModel(module, oqlQueries);
      }
    }

    return oqlQueries;
  }

  private void giveFullAccess(final Map<String, OQLQuery> oqlQueries)
  {
    // Role names are the keys of the project's user role map; the same list is handed to every
    // parameter and constraint.
    final ArrayList<String> userRoles = Lists.newArrayList(component.projectStore().getUserRoles().keySet());

    for (final OQLQuery oql : oqlQueries.values())
    {
      final Collection<ParameterInfo> parameters = oql.getInputParameters();
      // A query with no parameter collection gets no grants at all.
      if (parameters == null)
      {
        continue;
      }
      for (final ParameterInfo parameter : parameters)
      {
        parameter.addUserRoles(userRoles);
        if (parameter.getPrimitiveType() == IMetaPrimitive.PrimitiveType.Enum)
        {
          // Each known enum value and the empty value get all roles; an enum parameter without
          // enum keys gets neither here.
          if (parameter.getEnumParameterInfoKeys() != null)
          {
            for (final String key : parameter.getEnumParameterInfoKeys())
            {
              parameter.addEnumValueUserRoleName(key, userRoles);
            }
            parameter.addEmptyValueUserRoleNames(userRoles);
          }
        }
        else if (parameter.getPrimitiveType() == IMetaPrimitive.PrimitiveType.Boolean)
        {
          parameter.addBooleanUserRoleName(true, userRoles);
          parameter.addBooleanUserRoleName(false, userRoles);
        }
        final List<ParameterConstraint> constraints = parameter.getConstraints();
        // With no constraint list the loop moves to the next parameter before granting the empty
        // value; with a list, the empty value and every constraint get all roles.
        if (constraints == null)
        {
          continue;
        }

        parameter.addEmptyValueUserRoleNames(userRoles);
        for (final ParameterConstraint constraint : constraints)
        {
          constraint.addUserRoles(userRoles);
        }
      }
    }
  }

  private void readSecurityFromModel(final ModelModule module, final Map<String, OQLQuery> oqlQueries)
  {
    for (final ModelDataSet ds : module.getDocuments(ModelDataSet.class))
    {
      // The key is rebuilt in the same form as loadOqlQueries and the modules are iterated in the
      // same way, so each data set here has a query in the map.
      final OQLQuery oql = oqlQueries.get(module.getName() + "." + ds.getName());

      for (final ModelDataSetModuleRoleAccess mra : ds.getDataSetAccess().getModuleRoleAccessList())
      {
        final List<String> userRoles = mra.getAllowedUserRoles();
        // A module role with no user roles attached grants nothing.
        if (userRoles.size() == 0)
        {
          continue;
        }
        for (final ModelDataSetParameterAccess pa : mra.getParameterAccessList())
        {
          final ParameterInfo parameterInfo = oql.getParameterInfo(pa.getParameterName());
          // Access entries naming a parameter the data set does not have are ignored.
          if (parameterInfo == null)
            continue;
          final List<ParameterConstraint> constraints = parameterInfo.getConstraints();
          final List<ModelDataSetConstraintAccess> constraintAccessList = pa.getConstraintAccessList();
          // Without constraints, only enum and boolean parameters can be granted here; parameters
          // of other types receive no roles in this branch.
          if (constraints == null)
          {
            if (IMetaPrimitive.PrimitiveType.Enum.equals(parameterInfo.getPrimitiveType()))
            {
              for (final ModelDataSetConstraintAccess ca : constraintAccessList)
              {
                if (ca.getEnabled())
                {
                  // Reporting module doesn't have nicely typed constraint objects
                  if (EMPTY_VALUE.equals(ca.getConstraintText()))
                  {
                    parameterInfo.addEmptyValueUserRoleNames(userRoles);
                  }
                  else
                  {
                    parameterInfo.addEnumValueUserRoleName(ca.getConstraintText(), userRoles);
                    parameterInfo.addUserRoles(userRoles);
                  }
                }
              }
            }
            else if (IMetaPrimitive.PrimitiveType.Boolean.equals(parameterInfo.getPrimitiveType()))
            {
              for (final ModelDataSetConstraintAccess ca : constraintAccessList)
              {
                if (ca.getEnabled())
                {

                  // Reporting module doesn't have nicely typed constraint objects
                  final Boolean booleanValue = Boolean.parseBoolean(ca.getConstraintText());
                  parameterInfo.addBooleanUserRoleName(booleanValue, userRoles);
                  parameterInfo.addUserRoles(userRoles);
                }
              }
            }
          }
          else
          {
            for (final ModelDataSetConstraintAccess ca : constraintAccessList)
            {
              // A disabled entry grants nothing unless its text is NOT_EMPTY_VALUE, in which case
              // the empty value is granted to the roles.
              if (!ca.getEnabled())
              {
                if (NOT_EMPTY_VALUE.equals(ca.getConstraintText()))
                {
                  // Reporting module doesn't have nicely typed constraint objects
                  parameterInfo.addEmptyValueUserRoleNames(userRoles);
                }

                continue;
              }

              final ModelDataSetParameterConstraint constraint = ca.getConstraint();
              // An enabled entry with no model constraint only counts when its text is
              // EMPTY_VALUE.
              if (constraint == null)
              {
                if (EMPTY_VALUE.equals(ca.getConstraintText()))
                {
                  parameterInfo.addEmptyValueUserRoleNames(userRoles);
                }
                continue;
              }

              ParameterConstraint parameterConstraint = null;
              // Matching is by id; getParameterType copies the model constraint ids onto the
              // runtime constraints so these lookups can succeed.
              for (final ParameterConstraint constraintInfo : constraints)
              {
                if (constraint.getId().equals(constraintInfo.getId()))
                {
                  parameterConstraint = constraintInfo;
                  break;
                }
              }
              // An id with no matching runtime constraint grants nothing, and the parameter itself
              // only gets the roles when a constraint matched.
              if (parameterConstraint != null)
              {
                parameterConstraint.addUserRoles(userRoles);
                parameterInfo.addUserRoles(userRoles);
              }
            }
          }
        }
      }
    }
  }

  private void registerReports(final Map<String, OQLQuery> oqlQueries)
  {
    // Local index used below to find the report a drop-down parameter belongs to; it uses the same
    // widget ids as the reports map.
    final HashMap<UUID, Report> reportsByWidgetId = new HashMap<UUID, Report>();

    for (final ModelWidget widget : webUI.getNavigation().getReports())
    {
      // Every widget that is not a ModelBasicReport is cast to ModelReportChart, so any other
      // widget type fails here with a ClassCastException.
      final Report report =
          widget instanceof ModelBasicReport ? registerReport((ModelBasicReport) widget, oqlQueries)
              : registerReport((ModelReportChart) widget, oqlQueries);

      reportsByWidgetId.put(widget.getId(), report);
    }

    for (final ModelReportParameter param : webUI.getNavigation().getReportParameters())
    {
      if (param instanceof ModelReportDropDown)
      {
        final ModelReportDropDown dropDown = (ModelReportDropDown) param;
        // Only drop-downs whose parameter type contains a dot, the form parsePrimitiveType treats
        // as an object type, and whose attribute is non-empty are handled.
        if (dropDown.getParameterType().indexOf('.') != -1 && dropDown.getAttribute() != null
            && !dropDown.getAttribute().equals(""))
        {
          final Report report = reportsByWidgetId.get(dropDown.getReportId());
          // Only the last segment is kept: attribute "A.Customer.Name" gives "Name" and parameter
          // "A.Orders.Customer" gives "Customer", recorded as the object attribute to show.
          final String attributeName = StringUtils.substringAfterLast(dropDown.getAttribute(), ".");
          report.addObjectParameterPrimitiveNamesToShow(StringUtils.substringAfterLast(dropDown.getParameter(), "."),
              attributeName);
        }
      }
    }
  }

  private Report registerReport(final ModelBasicReport basicReport, final Map<String, OQLQuery> oqlQueries)
  {
    final Report report = new Report();
    report.setTitle(basicReport.getName());

    // A report whose data set name has no matching "module.dataSet" key aborts the whole
    // registration with an exception.
    final OQLQuery query = oqlQueries.get(basicReport.getDataSet());
    if (query == null)
    {
      throw new ReportingRuntimeException("No data set found for report '" + basicReport.getName() + "'");
    }
    final String q = query.getText();
    // Action queries from Java sources may have empty text; any other query must have non-empty
    // text.
    if (query.isAction() == false && (q == null || "".equals(q)))
    {
      throw new ReportingRuntimeException("Query is empty for report '" + basicReport.getName() + "'");
    }

    report.setOQLQuery(query);

    loadReportAggregates(report, basicReport);

    loadReportSeriesInstances(report, basicReport);

    // Stored under the widget id, the key getReport is called with.
    reports.put(basicReport.getId(), report);

    return report;
  }

  private Report registerReport(final ModelReportChart modelReportChart, final Map<String, OQLQuery> oqlQueries)
  {
    final Report report = new Report();
    report.setTitle(modelReportChart.getName());
    // Axis labels hold the caption ids as strings, not the caption text.
    report.setXAxisLabel(String.valueOf(modelReportChart.getXAxisCaption().getId()));
    report.setYAxisLabel(String.valueOf(modelReportChart.getYAxisCaption().getId()));

    final OQLQuery query = oqlQueries.get(modelReportChart.getDataSet());
    if (query == null)
    {
      throw new ReportingRuntimeException("No data set found for report '" + modelReportChart.getName() + "'");
    }
    final String q = query.getText();
    if (query.isAction() == false && (q == null || "".equals(q)))
    {
      throw new ReportingRuntimeException("Query is empty for report '" + modelReportChart.getName() + "'");
    }

    report.setOQLQuery(query);

    loadReportSeriesInstances(report, modelReportChart);

    reports.put(modelReportChart.getId(), report);

    return report;
  }

  /**
   * Adds one aggregate action per model aggregate, in model order, each with its caption id and
   * per-column applicability flags.
   */
  private void loadReportAggregates(final Report report, final ModelBasicReport basicReport)
  {
    for (final ModelBasicReportAggregate bra : basicReport.getAggregates())
    {
      // An unrecognised aggregate function aborts with a ReportingRuntimeException from parse.
      final AggregateAction.AggregateFunctionType operation = parse(bra.getAggregateFunction());
      final AggregateAction aggregateAction = new AggregateAction(bra.getCaption().getId(), operation);
      aggregateAction.setApplicablePerColumn(bra.getApplicablePerColumnAsJavaBools());
      report.addAggregateAction(aggregateAction);
    }
  }

  /**
   * Adds one series per report column, in column order, each with its caption, data set column,
   * format and visibility.
   */
  private void loadReportSeriesInstances(final Report report, final ModelBasicReport basicReport)
  {
    int i = 0;
    final boolean[] visibilities = new boolean[basicReport.getColumns().size()];
    for (i = 0; i < visibilities.length; i++)
    {
      // A column width of zero hides the column; for example widths 120, 0, 80 give visibilities
      // true, false, true.
      visibilities[i] = basicReport.getColumns().get(i).getWidth() == 0 ? false : true;
    }
    i = 0;
    for (final ModelBasicReportColumn mbrc : basicReport.getColumns())
    {
      final SeriesDefinition seriesDef = new SeriesDefinition(mbrc.getCaption().getId(), mbrc.getDataSetColumnName());
      seriesDef.setFormat(parseFormat(mbrc.getFormat()));

      // Both loops walk the same column list, so the index matches the visibility computed for
      // that column.
      if (i <= visibilities.length - 1)
      {
        seriesDef.setVisible(visibilities[i]);
      }
      i++;

      report.addSeriesDefinition(seriesDef);
    }
  }

  /**
   * Chart series are added first; the x-axis column, when set, is added last as a descriptive
   * series carrying the x-axis format.
   */
  private void loadReportSeriesInstances(final Report report, final ModelReportChart chart)
  {
    for (final ModelReportChartSeries mrcs : chart.getSeriess())
    {
      report.addSeriesDefinition(new SeriesDefinition(mrcs.getCaption().getId(), mrcs.getDataSetColumn()));
    }

    // The x-axis column is optional; null or empty adds no descriptive series.
    if (chart.getXAxisColumn() != null && !"".equals(chart.getXAxisColumn()))
    {
      SeriesDefinition definition =
          new SeriesDefinition(chart.getXAxisCaption().getId(), chart.getXAxisColumn(), true);
      definition.setFormat(parseFormat(chart.getXAxisFormat()));
      report.addSeriesDefinition(definition);
    }
  }


  /**
   * Maps the model column format to a date-time format; null and any format other than WEEKDAYNAME
   * and MONTHNAME give DEFAULT.
   */
  private DateTimeFormat parseFormat(final ModelColumnFormat columnFormat)
  {
    if (columnFormat == null)
    {
      return DateTimeFormat.DEFAULT;
    }

    switch (columnFormat)
    {
    case WEEKDAYNAME:
      return DateTimeFormat.WEEKDAY_NAME;
    case MONTHNAME:
      return DateTimeFormat.MONTH_NAME;
    default:
      return DateTimeFormat.DEFAULT;
    }
  }

  /**
   * Maps the model aggregate function one to one, with MAXIMUM and MINIMUM becoming MAX and MIN;
   * other values throw, and a null operation fails in the switch with a NullPointerException.
   */
  private AggregateAction.AggregateFunctionType parse(final ModelAggregateFunctionEnum operation)
  {
    AggregateAction.AggregateFunctionType op;
    switch (operation)
    {
    case AVERAGE:
      op = AggregateAction.AggregateFunctionType.AVERAGE;
      break;
    case COUNT:
      op = AggregateAction.AggregateFunctionType.COUNT;
      break;
    case MAXIMUM:
      op = AggregateAction.AggregateFunctionType.MAX;
      break;
    case MINIMUM:
      op = AggregateAction.AggregateFunctionType.MIN;
      break;
    case SUM:
      op = AggregateAction.AggregateFunctionType.SUM;
      break;
    default:
      throw new ReportingRuntimeException("Reporting interval function enum cannot be recognized ('" + operation + "')");
    }
    return op;
  }

  /**
   * Builds the runtime parameter description: primitive type, enum constants, object type name or
   * range flag, and converted constraints.
   */
  private ParameterInfo getParameterType(final ModelDataSetParameter parameter)
  {
    final ParameterInfo parameterInfo = new ParameterInfo(parameter.getName());

    String parameterType = parameter.getParameterType();
    IMetaPrimitive.PrimitiveType primitiveType = parsePrimitiveType(parameterType);
    parameterInfo.setPrimitiveType(primitiveType);
    if (IMetaPrimitive.PrimitiveType.Enum.equals(primitiveType))
    {
      // Enum constants come from the data type created from the "#"-prefixed type name, each with
      // its identifier and caption key.
      for (final IMetaEnumValue enumValue : component.core().createDataType(parameterType).getEnumeration()
          .getEnumValues().values())
      {
        final EnumConstant constant = new EnumConstant(enumValue.getIdentifier(), enumValue.getI18NCaptionKey());
        // An image path is only set when the enum value has a non-empty image.
        if (!enumValue.getImage().isEmpty())
        {
          constant.setImagePath(ActionUtil.getImagePath(component.configuration(), component.store(),
              enumValue.getImage()));
        }
        parameterInfo.addEnumParameterInfo(constant);
      }
    }
    // A null primitive type means a dotted type name, which is kept as the object type name;
    // otherwise a name ending in "Range", such as "IntegerRange", marks a range parameter of the
    // mapped primitive type.
    if (primitiveType == null)
    {
      parameterInfo.setMetaObjectName(parameterType);
    }
    else if (parameterType != null && parameterType.endsWith("Range"))
    {
      parameterInfo.setRange(true);
    }

    final List<ModelDataSetParameterConstraint> constraints = parameter.getConstraints();
    for (final ModelDataSetParameterConstraint constraint : constraints)
    {
      ParameterConstraint parameterConstraint = null;
      if (constraint instanceof ModelDataSetNumericConstraint)
      {
        final ModelDataSetNumericConstraint modelConstraint = (ModelDataSetNumericConstraint) constraint;
        final ParameterNumericConstraint paramConstraint = new ParameterNumericConstraint();
        // Each bound is set only when its apply flag is on, so either end of the numeric range can
        // be left open.
        if (modelConstraint.getApplyBegin())
        {
          paramConstraint.setBegin(new BigDecimal(modelConstraint.getBegin()));
        }
        if (modelConstraint.getApplyEnd())
        {
          paramConstraint.setEnd(new BigDecimal(modelConstraint.getEnd()));
        }
        parameterConstraint = paramConstraint;
      }
      else if (constraint instanceof ModelDataSetDateTimeConstraint)
      {
        final ModelDataSetDateTimeConstraint modelConstraint = (ModelDataSetDateTimeConstraint) constraint;
        ParameterDateTimeConstraint.DateTimeIntervalLength length = null;
        // The switches have no default, so an unlisted length or modifier stays null and no
        // date-time constraint is created.
        switch (modelConstraint.getLength())
        {
        case DAY:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.DAY;
          break;
        case MONTH:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.MONTH;
          break;
        case PERIOD:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.PERIOD;
          break;
        case QUARTER:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.QUARTER;
          break;
        case WEEK:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.WEEK;
          break;
        case YEAR:
          length = ParameterDateTimeConstraint.DateTimeIntervalLength.YEAR;
          break;
        }
        ParameterDateTimeConstraint.DateTimeIntervalModifier modifier = null;
        switch (modelConstraint.getModifier())
        {
        case ALWAYS:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.ALWAYS;
          break;
        case FUTURE:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.FUTURE;
          break;
        case LAST:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.LAST;
          break;
        case NEXT:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.NEXT;
          break;
        case PAST:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.PAST;
          break;
        case THIS:
          modifier = ParameterDateTimeConstraint.DateTimeIntervalModifier.THIS;
          break;
        }
        if (length != null && modifier != null)
        {
          parameterConstraint = new ParameterDateTimeConstraint(length, modifier);
        }
      }
      else if (constraint instanceof ModelDataSetObjectConstraint)
      {
        final ModelDataSetObjectConstraint modelConstraint = (ModelDataSetObjectConstraint) constraint;
        parameterConstraint = new ParameterObjectConstraint(modelConstraint.getConstraint());
      }
      if (parameterConstraint != null)
      {
        parameterConstraint.setId(constraint.getId());
      }
      // The result is added even when it is null, which happens for unmapped date-time constraints
      // and for any other constraint class.
      parameterInfo.addParameterConstraint(parameterConstraint);
    }
    return parameterInfo;
  }

  /**
   * Returns an enum column type for names starting with "#", a primitive column type for names
   * matching a PrimitiveType constant, and null for null or unknown names.
   */
  private ColumnType getColumnType(final String typeName)
  {
    ColumnType type;
    if (typeName == null)
    {
      type = null;
    }
    else if (typeName.startsWith("#"))
    {
      final EnumType enumType = new EnumType();
      for (final IMetaEnumValue enumValue : component.core().createDataType(typeName).getEnumeration()
          .getEnumValues().values())
      {
        final EnumConstant constant = new EnumConstant(enumValue.getIdentifier(), enumValue.getI18NCaptionKey());
        if (!enumValue.getImage().isEmpty())
        {
          constant.setImagePath(ActionUtil.getImagePath(component.configuration(), component.store(),
              enumValue.getImage()));
        }
        enumType.addEnumConstants(constant);
      }
      type = new ColumnType(enumType);
    }
    else
    {
      try
      {
        // valueOf throws for names that are not PrimitiveType constants; the catch turns that into
        // a null column type.
        type = new ColumnType(IMetaPrimitive.PrimitiveType.valueOf(typeName));
      }
      catch (final RuntimeException re)
      {
        type = null;
      }
    }

    return type;
  }

  /**
   * The "#" check comes first, so a "#" name is Enum even if it contains a dot; other dotted names
   * give null (object type); the three range names map to their element type; a null or unknown
   * name falls back to String.
   */
  private IMetaPrimitive.PrimitiveType parsePrimitiveType(final String value)
  {
    IMetaPrimitive.PrimitiveType type;
    if (value != null)
    {
      if (value.startsWith("#"))
      {
        type = IMetaPrimitive.PrimitiveType.Enum;
      }
      else if (value.indexOf('.') != -1)
      {
        type = null;
      }
      else if (value.equals("IntegerRange"))
      {
        type = IMetaPrimitive.PrimitiveType.Integer;
      }
      else if (value.equals("DecimalRange"))
      {
        type = IMetaPrimitive.PrimitiveType.Decimal;
      }
      else if (value.equals("DateTimeRange"))
      {
        type = IMetaPrimitive.PrimitiveType.DateTime;
      }
      else
      {
        try
        {
          type = IMetaPrimitive.PrimitiveType.valueOf(value);
        }
        catch (final RuntimeException re)
        {
          type = IMetaPrimitive.PrimitiveType.String;
        }
      }
    }
    else
    {
      type = IMetaPrimitive.PrimitiveType.String;
    }
    return type;
  }


}
