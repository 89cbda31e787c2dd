package com.dravivo.basis.session;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The session of the runtime itself: no user, no roles, UTC; it does the system's own work, so
 * its contexts are all sudo.
 */
public class SystemSession implements Session, AutoCloseable {
	private final UUID id = UUID.randomUUID();
	private final LocalComponent component;

	public SystemSession(LocalComponent component) {
		this.component = component;
	}

	@Override
	public LocalComponent getComponent() {
		return component;
	}

	public Context createContext() {
		return new Context(this, true);
	}

	public Context createSudoContext() {
		return new Context(this, true);
	}

	public IContext createSudoContext(IContext.ExecutionType executionType) {
		return new Context(this, true, executionType);
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public IDravivoIdentifier getUserId() {
		return null;
	}

	@Override
	public String getUserName() {
		return "System";
	}

	@Override
	public Set<String> getUserRolesNames() {
		return Set.of();
	}

	@Override
	public Set<String> getGrantableRoleNames() {
		return Set.of();
	}

	@Override
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}

	@Override
	public boolean isSystemSession() {
		return true;
	}

	/**
	 * A system session is kept nowhere and holds nothing to release.
	 */
	@Override
	public void close() {
	}
}
