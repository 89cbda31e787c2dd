/*
 * Implements ISessionFactory by making a new session object on each call. System sessions go
 * through SessionFactory, and user and persistent sessions are constructed directly with the
 * component and the given user.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class SessionFactoryImpl implements ISessionFactory {
	@Override
	public SystemSession createSystemSession(LocalComponent component) {
		return SessionFactory.createSystemSession(component);
	}

	@Override
	public UserSession createUserSession(LocalComponent component, User user) {
		return new UserSession(component, user);
	}

	@Override
	public PersistentSession createPersistentSession(LocalComponent component, User user) {
		return new PersistentSession(component, user);
	}

	/**
	 * Second overload of the same name: the persistent session is built from an IDravivoObject
	 * session object instead of a User.
	 */
	@Override
	public PersistentSession createPersistentSession(LocalComponent component, IDravivoObject sessionObject) {
		return new PersistentSession(component, sessionObject);
	}
}
