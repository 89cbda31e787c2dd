/*
 * Serves the web client's action requests. processRequest parses the JSON body and picks the
 * action supplier by name. It finds the session from the cookie or, when guest login is enabled,
 * starts a guest session. It then either answers a stored asynchronous action or runs a new action
 * under a fresh ClientContext. Results and feedback pass through toJson, and every answer, success
 * or error, goes out through the static answer method as UTF-8 JSON with a status. The file and
 * login handlers reuse getSession, answerFailure, answerError and RequestRefused, and
 * FileRequestHandler reads the downloads map that answer fills.
 */
package com.dravivo.webui.requesthandling;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.requesthandling.RequestHandler;
import com.dravivo.basis.session.User;
import com.dravivo.basis.session.UserSession;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.webui.actions.client.ClientAction;
import com.dravivo.webui.actions.client.ClientActionConstants;
import com.dravivo.webui.actions.client.ClientActionNames;
import com.dravivo.webui.actions.client.ExecuteActionAction;
import com.dravivo.webui.actions.client.ExportAction;
import com.dravivo.webui.actions.client.StoredAsyncActionRunner;
import com.dravivo.webui.feedback.DownloadFileFeedback;
import com.dravivo.webui.feedback.Feedback;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.reporting.clientactions.RetrieveDataAction;
import com.dravivo.webui.reporting.clientactions.RetrieveParametersAction;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;

import scala.jdk.javaapi.CollectionConverters;
import scala.util.Try;

/**
 * Answers the web client's requests: a JSON object {"action": name, "params": {...}} runs the
 * client action of that name, a new one for each request, with a context of the session that the
 * session cookie names, and is answered {"result": ..., "feedback": [...]}; a failure is answered
 * with its status and {"message": ...}.
 */
public class ClientRequestHandler implements RequestHandler {
	public static final String PATH = "/xas/";
	public static final String SESSION_COOKIE = "XASSESSIONID";

	private final WebUI webUI;
	/**
	 * Maps an action name to a supplier. Each request gets a new action from it, because an action
	 * carries the context of its request.
	 */
	private final Map<String, Supplier<ClientAction>> actions = new HashMap<>();

	public ClientRequestHandler(WebUI webUI) {
		this.webUI = webUI;
		// The lambdas call component() and the web UI's getters only when a request asks for the
		// action, not while this constructor runs.
		actions.put(ClientActionNames.ExecuteAction(), () -> new ExecuteActionAction(component().core(), component(), webUI));
		actions.put(ClientActionNames.Export(), () -> new ExportAction(component(), webUI));
		actions.put(ClientActionNames.ReportRetrieveParams(),
			() -> new RetrieveParametersAction(webUI.getReportRegister(), webUI.getRuntime().getLogManager()));
		actions.put(ClientActionNames.ReportRetrieveData(),
			() -> new RetrieveDataAction(webUI.getReportRegister(), webUI.getRuntime().getLogManager()));
	}

	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		String actionName;
		JSONObject params;
		try {
			JSONObject body = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			actionName = body.getString("action");
			// A body without "params" gives an empty object. params is a new object parsed from
			// the text of the body's "params", so the action gets its own copy.
			params = new JSONObject(body.optJSONObject("params", new JSONObject()).toString());
		} catch (JSONException e) {
			answerError(response, IMxRuntimeResponse.BAD_REQUEST, e.getMessage());
			return;
		}
		Supplier<ClientAction> newAction = actions.get(actionName);
		// An unknown name is refused before the session lookup, so it never starts a guest
		// session.
		if (newAction == null) {
			answerError(response, IMxRuntimeResponse.BAD_REQUEST, "Unknown action '" + actionName + "'");
			return;
		}
		try {
			UserSession session = getSession(request);
			// With no cookie, the request is refused 401 when guest login is disabled; otherwise a
			// guest session is made and its cookie is set on this response.
			if (session == null) {
				if (!component().core().getConfiguration().getEnableGuestLogin()) {
					throw new RequestRefused(IMxRuntimeResponse.UNAUTHORIZED, "The request has no session");
				}
				session = createGuestSession(response);
			}
			// A poll for an action that runs on after its request carries its async id. The stored
			// action is looked up only among this session's own, and an id with nothing stored
			// falls through to running the named action anew.
			Long asyncId = params.optLong(ClientActionConstants.ASYNC_ID(), null);
			StoredAsyncActionRunner.StoredAsyncAction stored = asyncId == null ? null : webUI.getStoredAsyncActions(session.getId()).get(asyncId);
			if (stored != null) {
				answerStored(response, asyncId, stored);
				return;
			}
			ClientContext context = new ClientContext(session, false);
			webUI.getRuntime().registerExecution(session.getId(), context);
			ClientAction action = newAction.get();
			action.setContext(context);
			scala.collection.immutable.Map<String, Object> result = action.execute(params);
			// Scala's get gives an Option, and contains is true only when the action's "result"
			// equals the data validation code. That code is then answered as the status, without
			// the feedback.
			if (result.get("result").contains(IMxRuntimeResponse.DATAVALIDATION_ERROR_CODE)) {
				answerError(response, IMxRuntimeResponse.DATAVALIDATION_ERROR_CODE, "Data validations are pending");
				return;
			}
			answer(response, CollectionConverters.asJava(result), context);
		} catch (RequestRefused e) {
			answerError(response, e.status, e.getMessage());
		} catch (Exception e) {
			answerFailure(response, e);
		}
	}

	/**
	 * The session that the request's session cookie names; null when the request has none.
	 *
	 * @throws RequestRefused SESSION_KILLED when the session is unknown or killed
	 */
	public UserSession getSession(IMxRuntimeRequest request) throws RequestRefused {
		String id = request.getCookie(SESSION_COOKIE);
		if (id == null || id.isEmpty()) {
			return null;
		}
		UserSession session;
		try {
			session = component().sessionManager().getSessionById(UUID.fromString(id));
		} catch (IllegalArgumentException e) {
			session = null;
		}
		if (session == null) {
			throw new RequestRefused(IMxRuntimeResponse.SESSION_KILLED, "The session has ended");
		}
		return session;
	}

	/**
	 * A session of a new guest user, made by the session manager (with its licence check); its id
	 * goes to the client as the session cookie.
	 */
	public UserSession createGuestSession(IMxRuntimeResponse response) {
		UserSession session = component().sessionManager().createSession(User.createGuestUser(component(), null), true);
		// The cookie is set before any action runs, so the client keeps the guest session even
		// when the action then fails.
		response.addCookie(SESSION_COOKIE, session.getId().toString());
		return session;
	}

	/**
	 * The result of an action run on after its request, once it is done; until then {"running": true}.
	 */
	private void answerStored(IMxRuntimeResponse response, Long asyncId, StoredAsyncActionRunner.StoredAsyncAction stored) throws Exception {
		scala.Option<? extends Try<?>> value = stored.getFuture().value();
		// An empty value means the future has not completed. The entry stays stored, so the client
		// can poll again with the same id.
		if (value.isEmpty()) {
			answer(response, IMxRuntimeResponse.OK, new JSONObject().put("running", true));
			return;
		}
		// Once the action is done the entry is removed, so its outcome is answered once. The
		// feedback sent is the feedback collected in the stored action's own context.
		webUI.getStoredAsyncActions(stored.getContext().getSession().getId()).remove(asyncId);
		Try<?> outcome = value.get();
		if (outcome.isFailure()) {
			answerFailure(response, outcome.failed().get());
		} else {
			answer(response, outcome.get(), stored.getContext());
		}
	}

	private void answer(IMxRuntimeResponse response, Object result, ClientContext context) throws Exception {
		JSONArray feedback = new JSONArray();
		// Feedback goes out in the order the action added it.
		for (Feedback item : context.getFeedback()) {
			feedback.put(toJson(item));
			if (item instanceof DownloadFileFeedback) {
				// Records which session was handed the file document; FileRequestHandler lets that
				// session fetch the document under a sudo context.
				webUI.getDownloads().put(((DownloadFileFeedback) item).getFileDocument().getId().toLong(), context.getSession().getId());
			}
		}
		answer(response, IMxRuntimeResponse.OK, new JSONObject().put("result", toJson(result)).put("feedback", feedback));
	}

	void answerFailure(IMxRuntimeResponse response, Throwable failure) throws Exception {
		// A UserException is answered but not logged; any other failure is logged with its stack
		// trace.
		if (!(failure instanceof UserException)) {
			webUI.getLogger().error("A client request failed: " + failure, failure);
		}
		// Without a message, the failure's toString is sent; for example, an IllegalStateException
		// thrown with no message sends "java.lang.IllegalStateException".
		answerError(response, IMxRuntimeResponse.XAS_ERROR_CODE, failure.getMessage() == null ? failure.toString() : failure.getMessage());
	}

	public static void answerError(IMxRuntimeResponse response, int status, String message) throws Exception {
		answer(response, status, new JSONObject().put("message", message));
	}

	public static void answer(IMxRuntimeResponse response, int status, org.json.JSONObject body) throws Exception {
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		Writer writer = response.getWriter();
		// The body is written through the response's writer in the encoding set just before, and
		// flush pushes the buffered text on to the response.
		writer.write(body.toString());
		writer.flush();
	}

	/**
	 * A value of a result as the client gets it: an object or identifier as its id, a date as its
	 * milliseconds, maps and lists element by element.
	 */
	private static Object toJson(Object value) {
		if (value == null) {
			// Returns JSONObject.NULL rather than null, so a null value still appears under its
			// key in a JSON object.
			return org.json.JSONObject.NULL;
		}
		if (value instanceof scala.collection.Map) {
			// A Scala map becomes a Java map first and then takes the Map branch below.
			return toJson(CollectionConverters.asJava((scala.collection.Map<?, ?>) value));
		}
		if (value instanceof Map) {
			org.json.JSONObject object = new org.json.JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object element : (Collection<?>) value) {
				array.put(toJson(element));
			}
			return array;
		}
		// Objects and identifiers go as decimal strings of their ids; for example, id 42 goes as
		// "42".
		if (value instanceof IDravivoObject) {
			return String.valueOf(((IDravivoObject) value).getId().toLong());
		}
		if (value instanceof IDravivoIdentifier) {
			return String.valueOf(((IDravivoIdentifier) value).toLong());
		}
		if (value instanceof Date) {
			// A date goes as milliseconds since the epoch, as getTime gives them.
			return ((Date) value).getTime();
		}
		// This case comes before the general Feedback one, so a download that is also a Feedback
		// sends its file document's id and showInBrowser.
		if (value instanceof DownloadFileFeedback) {
			DownloadFileFeedback download = (DownloadFileFeedback) value;
			return new org.json.JSONObject().put("type", "download").put("fileDocument", toJson(download.getFileDocument()))
				.put("showInBrowser", download.isShowInBrowser());
		}
		if (value instanceof Feedback) {
			// Other feedback sends only a type, taken from its class's simple name with "Feedback"
			// removed and lowercased: a class named MessageFeedback gives "message".
			return new org.json.JSONObject().put("type", value.getClass().getSimpleName().replace("Feedback", "").toLowerCase());
		}
		// Anything else that is not a number, boolean or string goes as its toString.
		return value instanceof Number || value instanceof Boolean || value instanceof String ? value : String.valueOf(value);
	}

	private LocalComponent component() {
		// The component is looked up on each call, so the runtime's current main component is
		// used.
		return webUI.getRuntime().getMainComponent();
	}

	/**
	 * A request that is answered with the status, without running an action.
	 */
	public static class RequestRefused extends Exception {
		/**
		 * The HTTP status that the refused request is answered with.
		 */
		private final int status;

		public RequestRefused(int status, String message) {
			super(message);
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}
}
