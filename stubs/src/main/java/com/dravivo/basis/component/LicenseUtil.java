/*
 * Stand-in for the licence service, which can't be had here. It always refuses: no key, setting,
 * date or start lets a check pass.
 */
package com.dravivo.basis.component;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.systemwideinterfaces.core.IUser;

import scala.Function0;
import scala.runtime.BoxedUnit;

public final class LicenseUtil {
	private static final String REFUSED = "No valid licence";

	/**
	 * Checks whether a session may be created for the user.
	 */
	public void checkSession(IUser user) {
		throw new CoreRuntimeException(REFUSED + ": no session for " + (user == null ? null : user.getName()));
	}

	public boolean hasConcurrentUserRestrictions() {
		return true;
	}

	/**
	 * The check run before every get and store request of the connection bus.
	 */
	public Function0<BoxedUnit> licenseCheck() {
		return () -> {
			throw new CoreRuntimeException(REFUSED + ": no data access");
		};
	}
}
