/*
 * The context that data access runs in. It exposes its session, execution thread, transaction
 * state and id, and the stack of running core actions, and can give a sudo clone.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.CoreAction;

import java.util.Stack;
import java.util.UUID;

public interface IContext {
    enum ExecutionType {
        SCHEDULED_EVENT
    }

    IContext createSudoClone();

    boolean isSudo();

    ISession getSession();

    Thread getExecutionThread();

    boolean isInTransaction();

    UUID getTransactionId();

    Stack<CoreAction<?>> getActionStack();
}
