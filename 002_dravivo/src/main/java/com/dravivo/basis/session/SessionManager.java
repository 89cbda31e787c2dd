package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.conf.Configuration;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session manager of a component. It remembers the sessions that a later login killed, so a
 * request with such a session can be told apart from one whose session expired.
 */
public class SessionManager extends SessionManagerBase {
	private final Set<UUID> killedSessions = ConcurrentHashMap.newKeySet();

	public SessionManager(LocalComponent component, Configuration configuration, ISessionFactory sessionFactory, SystemSession scheduledEventSession) {
		super(component, configuration, sessionFactory, scheduledEventSession);
	}

	@Override
	protected void rememberKilledSession(UUID sessionId) {
		killedSessions.add(sessionId);
	}

	public boolean isKilledSession(UUID sessionId) {
		return killedSessions.contains(sessionId);
	}
}
