/*
 * Runs a client-requested microflow. It first stops if any validation guid in the request is in
 * the context's data validation list. It then looks up the microflow by action name and checks the
 * session's roles against the roles allowed for it. Next it builds positional arguments from
 * context objects, an explicit guid selection, or an XPath query, chosen by the applyTo parameter,
 * and appends any remaining context objects. With no async id the microflow runs synchronously in
 * a transaction. Otherwise the future is stored under that id by the async runner, and the result
 * map is converted to a Scala map.
 */
package com.dravivo.webui.actions.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.util.roles.RolesUtil;
import com.dravivo.webui.actions.ActionUtil;
import com.dravivo.webui.actions.LegacyParamsUtil;
import com.dravivo.webui.feedback.LoginFeedback;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.modelextensions.ModelGridExtensions;
import com.dravivo.webui.requesthandling.ClientContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import scala.collection.JavaConverters;
import scala.collection.immutable.Map;
import scala.concurrent.Future;

public class ExecuteActionAction extends ClientAction {

    private final WebUI webUI;
    private final LocalComponent component;
    private final InternalCore core;
    /**
     * Created once in the constructor from webUI and used only on the asynchronous path.
     */
    private final StoredAsyncActionRunner storedAsyncActionRunner;

    public ExecuteActionAction(InternalCore core, LocalComponent component, WebUI webUI) {
        this.webUI = webUI;
        this.setName(ClientActionNames.ExecuteAction());
        this.component = component;
        this.core = core;
        storedAsyncActionRunner = new StoredAsyncActionRunner(webUI);
    }

    @Override
    public Map<String, Object> execute(JSONObject params) throws Exception {

        // Insertion order is kept for the client; the map stays empty when the user is sent to
        // login or the action runs asynchronously.
        java.util.Map<String, Object> result = new LinkedHashMap<>();

        ClientContext context = context();

        // SECURITY: check validations
        if (hasBreakingValidations(context, params.optJSONArray("validationGuids"))) {
            // Returned without running the microflow when a requested validation guid matches.
            result.put("result", 551);
            return ActionUtil.toScalaResult1(result);
        }

        String actionName = params.getString(ClientActionConstants.ACTION_NAME());

        // An unknown action name gives null, which is reported below with the current user's name.
        ModelMicroflow microflow = (ModelMicroflow) component.store().getMicroflows().get(actionName);

        if (microflow == null) {
            String message = "User '" + context.getSession().getUser(context).getName() +
                    "' attempted to execute the microflow with action name '" + actionName +
                    "', which does not exist.";
            throw new CoreException(message);
        }

        //SECURITY: check access to the action
        if (shouldLogin(context, actionName, microflow)) {
            // Reached only for anonymous users when guest login is enabled; the login feedback is
            // already on the context, so an empty result is returned. Other denied users cause
            // shouldLogin to throw.
            return ActionUtil.toScalaResult1(result);
        }

        // Any value other than the four handled below matches no branch and leaves arguments
        // empty.
        String applyTo = (params.has(ClientActionConstants.APPLY_TO())) ? params.getString(ClientActionConstants.APPLY_TO()) : "none";
        String gridId = params.optString(ClientActionConstants.GRID_ID());
        UUID gridUUID = StringUtils.isNotEmpty(gridId) ? UUID.fromString(gridId) : null;

        List<Object> arguments = new ArrayList<>();

        if ("none".equals(applyTo)) {
            // Each context object is retrieved in the order the context lists it.
            for (IDravivoIdentifier item : (List<IDravivoIdentifier>) (List) context.getContextObjects()) {
                arguments.add(core.retrieveId(context, item));
            }
        } else if ("selection".equals(applyTo)) {
            JSONArray jsonArray = params.getJSONArray(ClientActionConstants.GUIDS());
            Set<Long> selectedObjectGuids = new HashSet<>();
            // Guids arrive as strings and are parsed to longs; duplicates collapse in the set, and
            // later loops follow set order, not the client's order.
            for (int j = 0, length = jsonArray.length(); j < length; j++) {
                selectedObjectGuids.add(Long.parseLong(jsonArray.getString(j)));
            }
            // A list is passed when the grid expects one or more than one distinct guid was sent.
            // For example, guids ["5","5"] collapse to one id, so a grid that does not expect a
            // list gets a single object. With no guids and no list expectation, nothing is added
            // here.
            if (doesExpectListArgument(gridUUID, actionName) || selectedObjectGuids.size() > 1) {
                List<IDravivoObject> selectionList = Lists.newArrayList();
                for (long id : selectedObjectGuids) {
                    selectionList.add(core.retrieveId(context, core.createDravivoIdentifier(id)));
                }
                arguments.add(selectionList);
            } else {
                for (long id : selectedObjectGuids) {
                    arguments.add(core.retrieveId(context, core.createDravivoIdentifier(id)));
                }
            }
            // Context objects are appended after the selection, skipping ids already selected so
            // no object appears twice.
            addContextObjects(context, arguments, selectedObjectGuids);
        } else if ("selectionset".equals(applyTo)) {
            List<IDravivoObject> sortedSelection = getObjectsForSet(context, params);
            // A single object is passed only when a grid id was given, that grid is not
            // multi-select, and the query found exactly one object; otherwise the list is passed,
            // even if empty.
            if (gridUUID != null && !new ModelGridExtensions.ModelGridExtension(webUI.getGrid(gridUUID)).isMultiSelect() && sortedSelection.size() == 1) {
                arguments.add(sortedSelection.get(0));
            } else {
                arguments.add(sortedSelection);
            }
            Set<Long> guids = new HashSet<>();
            for (IDravivoObject object : sortedSelection) {
                guids.add(object.getId().toLong());
            }
            addContextObjects(context, arguments, guids);
        } else if ("set".equals(applyTo)) {
            List<IDravivoObject> objects = getObjectsForSet(context, params);
            arguments.add(objects);
            Set<Long> guids = new HashSet<>();
            for (IDravivoObject object : objects) {
                guids.add(object.getId().toLong());
            }
            addContextObjects(context, arguments, guids);
        }

        // A missing async id yields null, which selects the synchronous path.
        Long actionId = params.optLong(ClientActionConstants.ASYNC_ID(), null);
        Object actionResult;
        if (actionId == null) {

            // no async id, run the microflow synchronously
            scala.collection.immutable.List expectedInputVariables = JavaConverters.asScalaBuffer(this.component.microflowEngine().getMicroflowStructure(actionName).getInputParameters()).toList();
            // The positional arguments are matched to the microflow's declared input parameters to
            // build named parameters.
            scala.collection.immutable.Map inputParameters = LegacyParamsUtil.guessMicroflowParams(this.core, context, expectedInputVariables, JavaConverters.asScalaBuffer(arguments).toList());
            // The raw call result goes through handleActionResult before it is returned under
            // "actionResult".
            actionResult = ActionUtil.handleActionResult(context, core.microflowCall(actionName).inTransaction(true).withParams(inputParameters).execute(context), webUI);
            result.put("actionResult", actionResult);
        } else {
            // async id given, run asynchronously
            Future promise = core.executeAsyncScala(context, actionName, arguments.toArray());
            storedAsyncActionRunner.runWithStoreLegacy(actionId, context(), promise);
        }

        return ActionUtil.toScalaResult1(result);
    }

    /**
     * Returns true if any context validation guid, written as a decimal string, is in the
     * request's list; an absent list means no check.
     */
    private boolean hasBreakingValidations(Context context, JSONArray validationGuids) {
        if (validationGuids == null) return false;

        final HashSet<Object> guidSet = new HashSet<>(validationGuids.toCollection());

        return context.getDataValidationList().stream()
            .map(v -> Long.toString(v.guid().longValue()))
            .anyMatch(guidSet::contains);
    }

    private boolean doesExpectListArgument(UUID gridUUID, String microflowName) {
        // Without a grid there is nothing to ask, so a single selected object stays unwrapped.
        if (gridUUID == null) { return false; }

        return new ModelGridExtensions.ModelGridExtension(webUI.getGrid(gridUUID)).doesExpectListArgument(microflowName);
    }

    /**
     * Checks if user should be redirected to the login page or has insufficient privileges
     *
     * @param context
     * @param microflowName
     * @param microflow
     * @return true if login required
     */
    private boolean shouldLogin(ClientContext context, String microflowName, ModelMicroflow microflow) {
        // The microflow's allowed roles are resolved to the role names that are compared with the
        // session's roles.
        Set<String> requiredRoles = RolesUtil.getActualRoles(webUI.getModelStore(), microflow.getAllowedUserRoles());

        // A sudo context skips the check; otherwise access is denied when the session shares no
        // role name with the required roles.
        if (!context.isSudo() && Collections.disjoint(requiredRoles, context.getSession().getUserRolesNames())) {
            if (core.getConfiguration().getEnableGuestLogin() && context.getSession().getUser(context).isAnonymous()) {
                context.addFeedback(new LoginFeedback());
                return true;
            }
            final String message = "User '" + context.getSession().getUser(context).getName() +
                    "' attempted to execute the microflow with action name '" + microflowName +
                    "', but does not have the required permissions";
            webUI.getLogger().warn(message);

            // The warning log names the user, while the thrown Security exception names only the
            // microflow.
            throw new UserException(UserException.ExceptionCategory.Security, "Executing action failed for security reasons: " + microflowName);
        }
        return false;
    }

    /**
     * Adds all new objects in the context to arguments
     *
     * @param context
     * @param toAdd
     * @param guidsAlreadyAdded
     * @throws CoreException
     */
    private void addContextObjects(
            Context context,
            List<Object> toAdd,
            Set<Long> guidsAlreadyAdded
    ) throws CoreException {

        // For example, context ids {1,2,3} with {2} already added append objects 1 and 3, in set
        // order.
        Set<Long> contextObjects = new HashSet<>();

        for (IDravivoIdentifier item : (List<IDravivoIdentifier>) (List) context.getContextObjects()) {
            contextObjects.add(item.toLong());
        }
        contextObjects.removeAll(guidsAlreadyAdded);
        for (long id : contextObjects) {
            toAdd.add(core.retrieveId(context, core.createDravivoIdentifier(id)));
        }
    }

    private List<IDravivoObject> getObjectsForSet(Context context, JSONObject params) throws CoreException, JSONException {
        String xpath = params.getString(ClientActionConstants.XPATH());
        String constraints = params.optString(ClientActionConstants.CONSTRAINTS());
        // A missing constraints parameter gives an empty string, which appends nothing; the
        // literal texts "null" and "[]" are also skipped.
        if (constraints != null && !"null".equals(constraints) && !"[]".equals(constraints)) {
            xpath += constraints;
        }
        JSONArray sort = params.getJSONArray(ClientActionConstants.SORT());
        java.util.Map<String, String> sortMap = Maps.newLinkedHashMap();
        // Each sort entry is a pair whose first element becomes the key and second the value; the
        // linked map keeps the client's priority order, and a repeated key keeps its first
        // position with the last value.
        for (int i = 0; i < sort.length(); i++) {
            JSONArray sortSet = sort.getJSONArray(i);
            sortMap.put(sortSet.getString(0), sortSet.getString(1));
        }
        return core.retrieveXPathQuery(context, xpath, 0, 0, sortMap);
    }

}
