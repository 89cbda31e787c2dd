package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

/**
 * Makes the sessions of a component.
 */
public interface ISessionFactory {
	SystemSession createSystemSession(LocalComponent component);

	UserSession createUserSession(LocalComponent component, User user);

	PersistentSession createPersistentSession(LocalComponent component, User user);

	/**
	 * The session of a stored System.Session object.
	 */
	PersistentSession createPersistentSession(LocalComponent component, IDravivoObject sessionObject);
}
