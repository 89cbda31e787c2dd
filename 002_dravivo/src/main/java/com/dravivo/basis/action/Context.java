package com.dravivo.basis.action;

import com.dravivo.basis.session.Session;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an action runs with: its session, whether security is bypassed (sudo), the thread it runs
 * on, its transaction and the stack of the actions it is running; for a client request also the
 * objects the request was made in and the data validations still pending for the client.
 */
public class Context implements IContext {
	private final Session session;
	private final boolean sudo;
	private final ExecutionType executionType;
	private final Stack<CoreAction<?>> actionStack = new Stack<>();
	private volatile Thread executionThread;
	private volatile UUID transactionId;
	private final List<IDravivoIdentifier> contextObjects = new CopyOnWriteArrayList<>();
	private final List<DataValidation> dataValidationList = new CopyOnWriteArrayList<>();

	public Context(Session session, boolean sudo) {
		this(session, sudo, null);
	}

	public Context(Session session, boolean sudo, ExecutionType executionType) {
		this.session = session;
		this.sudo = sudo;
		this.executionType = executionType;
	}

	/**
	 * A sudo context of the same session; it has its own action stack and no transaction.
	 */
	@Override
	public Context createSudoClone() {
		return new Context(session, true, executionType);
	}

	@Override
	public boolean isSudo() {
		return sudo;
	}

	@Override
	public Session getSession() {
		return session;
	}

	/**
	 * Null for a scheduled event context or an ordinary one.
	 */
	public ExecutionType getExecutionType() {
		return executionType;
	}

	/**
	 * The thread running the context's outermost action, or null while it runs none.
	 */
	@Override
	public Thread getExecutionThread() {
		return executionThread;
	}

	@Override
	public boolean isInTransaction() {
		return transactionId != null;
	}

	@Override
	public UUID getTransactionId() {
		return transactionId;
	}

	/**
	 * Starts a transaction unless one runs already; true if this call started it.
	 */
	public boolean startTransaction() {
		if (transactionId != null) {
			return false;
		}
		transactionId = UUID.randomUUID();
		return true;
	}

	public void endTransaction() {
		transactionId = null;
	}

	@Override
	public Stack<CoreAction<?>> getActionStack() {
		return actionStack;
	}

	/**
	 * Pushes the action on the stack while it runs and gives its result.
	 */
	public <R> R run(CoreAction<R> action) throws Exception {
		if (actionStack.isEmpty()) {
			executionThread = Thread.currentThread();
		}
		actionStack.push(action);
		try {
			return action.execute();
		} finally {
			actionStack.pop();
			if (actionStack.isEmpty()) {
				executionThread = null;
			}
		}
	}

	public List<IDravivoIdentifier> getContextObjects() {
		return contextObjects;
	}

	public List<DataValidation> getDataValidationList() {
		return dataValidationList;
	}
}
