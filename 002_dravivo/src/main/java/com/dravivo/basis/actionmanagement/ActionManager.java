package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.actionmanagement.CoreAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * Runs actions on threads of its own, each on its context's action stack.
 */
public class ActionManager {
	private final LocalComponent component;
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ActionManager");
		thread.setDaemon(true);
		return thread;
	});

	public ActionManager(LocalComponent component) {
		this.component = component;
	}

	/**
	 * Starts the action and gives the future of its result. The arguments are those the caller
	 * gave the action when it made it; they are not passed again.
	 */
	public <R> Future<R> execute(CoreAction<R> action, Object... arguments) {
		Promise<R> promise = Promise.apply();
		executor.execute(() -> {
			try {
				promise.success(component.core().runAction(action));
			} catch (Throwable t) {
				promise.failure(t);
			}
		});
		return promise.future();
	}
}
