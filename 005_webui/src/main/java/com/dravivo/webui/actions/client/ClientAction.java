package com.dravivo.webui.actions.client;

import com.dravivo.thirdparty.org.json.JSONObject;
import com.dravivo.webui.requesthandling.ClientContext;

import scala.collection.immutable.Map;

/**
 * An action the web client asks for by its name, with a JSON request; it runs with the context of
 * the client's request, which the request handler gives it before it calls execute.
 */
public abstract class ClientAction {
	private String name;
	private volatile ClientContext context;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContext(ClientContext context) {
		this.context = context;
	}

	public ClientContext context() {
		return context;
	}

	public ClientContext getContext() {
		return context;
	}

	public abstract Map<String, Object> execute(JSONObject params) throws Exception;
}
