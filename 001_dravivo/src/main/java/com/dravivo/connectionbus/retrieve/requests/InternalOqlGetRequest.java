/*
 * Wraps an already parsed OQL query as a get request, so getSuitableRequest hands back the request
 * itself. The copy method carries over the XPath-origin flag on top of the base request copy.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.queryparser.QueryParseResult;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public class InternalOqlGetRequest extends InternalGetRequest implements IGetRequest {

	private QueryParseResult query;
	/**
	 * Starts false. It can only be switched on through setFromXPath and is never reset.
	 */
	private boolean fromXPath = false;

	public QueryParseResult getQuery() {
		return query;
	}

	public void setQuery(QueryParseResult query) {
		this.query = query;
	}

	public void setFromXPath() {
		this.fromXPath = true;
	}

	public boolean getFromXPath() {
		return this.fromXPath;
	}
	
	/**
	 * Copies the base state first. The flag is then set only when the source has it, so a target
	 * that is already flagged stays flagged. The parsed query itself is not copied.
	 */
	public static void copy(InternalOqlGetRequest from, InternalOqlGetRequest to) {
		InternalGetRequest.copy(from, to);
		if(from.getFromXPath()) {
			to.setFromXPath();			
		}		
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		return this;
	}

	@Override
	public String createLogLine() {
		return logLine("OQL", this.toString());
	}

	@Override
	public String toString() {
		// A request with no query yields an empty string, so createLogLine still gets a string
		// instead of failing.
		if (query != null)
			return query.toString();
		else
			return "";
	}

	@Override
	public String toTraceString() {
		return null;
	}

}
