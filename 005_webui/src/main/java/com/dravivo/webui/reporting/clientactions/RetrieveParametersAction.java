/*
 * Reads a report id from the JSON request, looks the report up in the register and returns the
 * allowed values of each of its input parameters, keyed by parameter name. Each parameter is first
 * checked against the session user's role names. It is then sent to a security helper chosen by
 * its primitive type, or to ObjectSecurity when it has no primitive type. The role set and the
 * core are shared by all the helpers. The collected map is converted to a Scala map for the
 * client.
 */
package com.dravivo.webui.reporting.clientactions;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.actions.client.ClientAction;
import com.dravivo.webui.actions.client.ClientActionNames;
import com.dravivo.webui.reporting.generation.parametersecurity.BooleanSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.DateTimeSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.EnumSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.NumericSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.ObjectSecurity;
import com.dravivo.webui.reporting.register.ParameterInfo;
import com.dravivo.webui.reporting.register.Report;
import com.dravivo.webui.reporting.register.ReportRegister;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import scala.collection.immutable.Map;

/**
 * Retrieves the possible values of all input parameters of a report, with parameter security applied.
 * It concerns Enum, Boolean, DateTime, AutoNumber, Integer, Long and Decimal primitives, and objects, which are non-primitives.
 * Boolean values are returned as strings, enum values as a string map.
 * Datetimes are returned as a list; numerics are returned as numeric info.
 * Objects are returned as a list of possible objects.
 */
public class RetrieveParametersAction extends ClientAction
{
   private final ReportRegister reportRegister;
   private final InternalCore core;

   private final ILogManager logManager;

   public RetrieveParametersAction(ReportRegister reportRegister, ILogManager logManager)
   {
      this.logManager = logManager;
      // Binds this action to the name the client uses to request report parameter values.
      setName(ClientActionNames.ReportRetrieveParams());
      this.reportRegister = reportRegister;
      // Core is taken once from the register's component and reused by every execution of this
      // action.
      this.core = reportRegister.getComponent().core();
   }

   @Override
   public scala.collection.immutable.Map<String, Object> execute(JSONObject paramInfo) throws Exception
   {
      ILogNode node = logManager.getLogNode("Reporting");

      // LinkedHashMap keeps the report's parameter order, so parameters "from" and "to" reach the
      // client in that order.
      java.util.Map<String, Object> params = new LinkedHashMap<String, Object>();
      String reportId = paramInfo.getString("reportid");
      // A report id that is not a valid UUID makes UUID.fromString throw IllegalArgumentException
      // before any lookup.
      Report report = reportRegister.getReport(UUID.fromString(reportId));

      Collection<ParameterInfo> inputParameters = report.getInputParameters();
      // A report without input parameters yields an empty map rather than an error.
      if(inputParameters == null || inputParameters.isEmpty())
         return ActionUtil.toScalaResult1(params);

      Set<String> userRoles = null;

      // Role names are read once and passed to every access check and security helper in the loop
      // below.
      userRoles = context().getSession().getUserRolesNames();

      for (ParameterInfo parameterInfo : inputParameters)
      {
         String parameterName = parameterInfo.getName();
         boolean hasAccess = parameterInfo.hasUserRoleAccess(userRoles);
         // A single inaccessible parameter aborts the whole request, and values already gathered
         // for earlier parameters are discarded.
         if (!hasAccess)
            throw new UserException(UserException.ExceptionCategory.Security,
               String.format("The report cannot be opened because the user does not have sufficient rights to access parameter %s", parameterName));
         if (node.isDebugEnabled())
            node.debug("Report parameter "+ parameterName);

         IMetaPrimitive.PrimitiveType parameterPrimitiveType = parameterInfo.getPrimitiveType();
         // A null primitive type is how an object (non-primitive) parameter is recognised.
         if (parameterPrimitiveType == null)
         {
            // non-primitive objects are handled differently
            List<?> possibleObjects = new ObjectSecurity(context(), core, parameterInfo, userRoles, report, logManager).getPossibleObjects();
            // A null list leaves the parameter out of the result entirely instead of mapping it to
            // null.
            if (possibleObjects != null)
               params.put(parameterName, possibleObjects);
            continue;
         }

         switch (parameterPrimitiveType)
         {
         case Enum:
            params.put(parameterName,
               new EnumSecurity(context(), core, parameterInfo, userRoles).getPossibleEnumStringMap());
            break;
         case Boolean:
            params.put(parameterName,
               new BooleanSecurity(parameterInfo, userRoles).getPossibleBooleanValuesAsString());
            break;
         case DateTime:
            params.put(parameterName,
                new DateTimeSecurity(context(),parameterInfo, userRoles,logManager).getPossibleDateTimeValuesAsList());
            break;
         // The four numeric types share one helper, so they all return numeric info in the same
         // shape.
         case AutoNumber:
         case Decimal:
         case Integer:
         case Long:
             params.put(parameterName, new NumericSecurity(parameterInfo, userRoles).getPossibleNumericInfo());
             break;
         // Any other primitive type gets no entry, so the client receives no value list for that
         // parameter.
         default:
             break;
         }
      }
      return ActionUtil.toScalaResult1(params);
   }
}
