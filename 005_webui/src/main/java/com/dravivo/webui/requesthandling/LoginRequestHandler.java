package com.dravivo.webui.requesthandling;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.requesthandling.RequestHandler;
import com.dravivo.basis.session.User;
import com.dravivo.basis.session.UserSession;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.webui.internal.WebUI;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs users in and out. A JSON object {"username": ..., "password": ...} at LOGIN_PATH starts a
 * session of the user through the session manager, taking over the guest session that the session
 * cookie names, and the answer sets the new session's id as the session cookie; a wrong password
 * counts as a failed login of the user. A request at LOGOUT_PATH ends the session of the cookie.
 */
public class LoginRequestHandler implements RequestHandler {
	public static final String LOGIN_PATH = "/login";
	public static final String LOGOUT_PATH = "/logout";

	private final WebUI webUI;
	private final ClientRequestHandler client;

	public LoginRequestHandler(WebUI webUI, ClientRequestHandler client) {
		this.webUI = webUI;
		this.client = client;
	}

	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		try {
			if (LOGOUT_PATH.equals(request.getResourcePath())) {
				UserSession session = client.getSession(request);
				if (session != null) {
					component().sessionManager().logout(session);
				}
			} else {
				login(request, response);
			}
			ClientRequestHandler.answer(response, IMxRuntimeResponse.OK, new JSONObject());
		} catch (ClientRequestHandler.RequestRefused e) {
			ClientRequestHandler.answerError(response, e.getStatus(), e.getMessage());
		} catch (Exception e) {
			client.answerFailure(response, e);
		}
	}

	/**
	 * A blocked or inactive user is refused as an unknown user or a wrong password is. No setting
	 * names a maximum number of failed logins, so they are counted without blocking the user.
	 */
	private void login(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		JSONObject body;
		try {
			body = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.BAD_REQUEST, e.getMessage());
		}
		User user = User.findUser(component(), component().core().createSystemContext(), body.optString("username")).orElse(null);
		boolean verified = user != null && user.verifyPassword(body.optString("password"));
		if (user != null && !verified) {
			user.loginFailed(0, false);
		}
		if (!verified || user.isBlocked() || !user.isActive()) {
			throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.UNAUTHORIZED, "The user name or password is incorrect");
		}
		UserSession session = component().sessionManager().initializeSession(user, request.getCookie(ClientRequestHandler.SESSION_COOKIE));
		response.addCookie(ClientRequestHandler.SESSION_COOKIE, session.getId().toString());
	}

	private LocalComponent component() {
		return webUI.getRuntime().getMainComponent();
	}
}
