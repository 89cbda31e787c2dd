package com.dravivo.basis.session;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.ISession;

/**
 * A session of the runtime: it knows the component it belongs to.
 */
public interface Session extends ISession {
	LocalComponent getComponent();
}
