package com.dravivo.webui.actions.client;

import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.requesthandling.ClientContext;

import scala.concurrent.Future;

/**
 * Keeps an action that runs on after its request has been answered under its session and the id
 * the client gave it, with the context whose feedback goes with its result, until the client asks
 * for it.
 */
public class StoredAsyncActionRunner {
	private final WebUI webUI;

	public StoredAsyncActionRunner(WebUI webUI) {
		this.webUI = webUI;
	}

	public void runWithStoreLegacy(Long asyncId, ClientContext context, Future<?> future) {
		webUI.getStoredAsyncActions(context.getSession().getId()).put(asyncId, new StoredAsyncAction(context, future));
	}

	public static class StoredAsyncAction {
		private final ClientContext context;
		private final Future<?> future;

		public StoredAsyncAction(ClientContext context, Future<?> future) {
			this.context = context;
			this.future = future;
		}

		public ClientContext getContext() {
			return context;
		}

		public Future<?> getFuture() {
			return future;
		}
	}
}
