/*
 * Builds a new SystemSession for a component through a static method; the private constructor
 * keeps the class from being instantiated.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;

public final class SessionFactory {
	private SessionFactory() {
	}

	public static SystemSession createSystemSession(LocalComponent component) {
		return new SystemSession(component);
	}
}
