package com.dravivo.webui.requesthandling;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.session.UserSession;
import com.dravivo.webui.feedback.Feedback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context of a client request: the user's session, and the feedback the actions give the
 * client with their result.
 */
public class ClientContext extends Context {
	private final UserSession session;
	private final List<Feedback> feedback = new CopyOnWriteArrayList<>();

	public ClientContext(UserSession session, boolean sudo) {
		super(session, sudo);
		this.session = session;
	}

	@Override
	public UserSession getSession() {
		return session;
	}

	public void addFeedback(Feedback item) {
		feedback.add(item);
	}

	public List<Feedback> getFeedback() {
		return feedback;
	}
}
