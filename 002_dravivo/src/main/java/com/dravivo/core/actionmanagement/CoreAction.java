/*
 * Base of a core action. It holds the context it runs in, leaves the work and its result of type R
 * to execute, and gives a line that names it in the logs of an action stack.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class CoreAction<R> {
    private final IContext context;

    public CoreAction(IContext context) {
        this.context = context;
    }

    public IContext getContext() {
        return context;
    }

    public abstract R execute() throws Exception;

    /**
     * Describes the action in the logs of an action stack.
     */
    public String getMetaInfo() {
        // Writes "none" when there is no context or the context has no session, so an action
        // without a session can still be described; otherwise the line reads like
        // "com.x.SomeAction (session <uuid>)".
        return getClass().getName() + " (session " + (context == null || context.getSession() == null ? "none" : context.getSession().getId()) + ")";
    }
}
