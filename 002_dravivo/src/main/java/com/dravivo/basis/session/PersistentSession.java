package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.UUID;

/**
 * A user session kept as a System.Session row, so that every instance of the runtime knows it.
 */
public class PersistentSession extends UserSession {

	/**
	 * A new session of the user; its row is stored.
	 */
	public PersistentSession(LocalComponent component, User user) {
		super(component, user);
		component.core().commit(systemContext(), getDravivoObject());
	}

	/**
	 * The session of a stored row, with the user it is linked to.
	 */
	public PersistentSession(LocalComponent component, IDravivoObject sessionObject) {
		super(component, sessionObject, UUID.fromString((String) sessionObject.getValue(component.core().createSystemContext(), "SessionId")));
		IContext context = systemContext();
		IDravivoIdentifier userId = sessionObject.getValue(context, "System.Session_User");
		if (userId != null) {
			User user = new User(component, context, component.core().retrieveId(context, userId));
			setUser(user);
			IDravivoObject timeZoneObject = user.getTimeZoneObject();
			if (timeZoneObject != null) {
				setTimeZone(timeZoneObject);
			}
		}
	}

	/**
	 * Whether the session's row still exists; another instance may have killed the session.
	 */
	public boolean revalidate() {
		return !component.core().createXPathQuery("//System.Session[SessionId=$sessionId]")
				.setVariable("sessionId", getId().toString())
				.execute(systemContext())
				.isEmpty();
	}
}
