package com.dravivo.basis.action;

import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Provisional: the runtime's context type.
 */
public abstract class Context implements IContext {
	@Override
	public abstract Context createSudoClone();
}
