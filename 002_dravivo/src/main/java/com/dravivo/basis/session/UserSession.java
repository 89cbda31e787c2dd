package com.dravivo.basis.session;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The session of a user, held in memory: its System.Session object (SessionId, System.Session_User),
 * its user and the user's time zone.
 */
public class UserSession implements Session {
	protected final LocalComponent component;
	private final IDravivoObject sessionObject;
	private volatile UUID id;
	private volatile User user;
	private volatile TimeZone timeZone;

	public UserSession(LocalComponent component, User user) {
		this(component, component.core().instantiate(component.core().createSystemContext(), "System.Session"), UUID.randomUUID());
		sessionObject.setValue(systemContext(), "SessionId", id.toString());
		associateWithUser(user);
		setUser(user);
		IDravivoObject timeZoneObject = user.getTimeZoneObject();
		if (timeZoneObject != null) {
			setTimeZone(timeZoneObject);
		}
	}

	protected UserSession(LocalComponent component, IDravivoObject sessionObject, UUID id) {
		this.component = component;
		this.sessionObject = sessionObject;
		this.id = id;
	}

	@Override
	public LocalComponent getComponent() {
		return component;
	}

	@Override
	public UUID getId() {
		return id;
	}

	/**
	 * Gives the session a new id, in its System.Session object too.
	 */
	public void regenerateId() {
		id = UUID.randomUUID();
		sessionObject.setValue(systemContext(), "SessionId", id.toString());
	}

	public IDravivoObject getDravivoObject() {
		return sessionObject;
	}

	/**
	 * Links the System.Session object to the user.
	 */
	public void associateWithUser(User user) {
		sessionObject.setValue(systemContext(), "System.Session_User", user.getId());
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The session's user, read and written with the given context.
	 */
	public User getUser(IContext context) {
		return user == null ? null : new User(component, context, user.getDravivoObject());
	}

	public boolean isAnonymous() {
		return user != null && Boolean.TRUE.equals(user.isAnonymous());
	}

	public void setTimeZone(IDravivoObject timeZoneObject) {
		timeZone = TimeZone.getTimeZone((String) timeZoneObject.getValue(systemContext(), "Code"));
	}

	/**
	 * A context of this session; the runtime counts it among the session's executions while it is
	 * referenced.
	 */
	public Context createContext() {
		Context context = new Context(this, false);
		component.runtime().registerExecution(id, context);
		return context;
	}

	@Override
	public IDravivoIdentifier getUserId() {
		return user == null ? null : user.getId();
	}

	@Override
	public String getUserName() {
		return user == null ? null : user.getName();
	}

	@Override
	public Set<String> getUserRolesNames() {
		return user == null ? Set.of() : user.getUserRoleNames();
	}

	@Override
	public Set<String> getGrantableRoleNames() {
		return user == null ? Set.of() : user.getGrantableRoleNames();
	}

	/**
	 * The time zone of the user, or null when the user has none.
	 */
	@Override
	public TimeZone getTimeZone() {
		return timeZone;
	}

	@Override
	public boolean isSystemSession() {
		return false;
	}

	protected IContext systemContext() {
		return component.core().createSystemContext();
	}
}
