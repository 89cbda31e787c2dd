/*
 * Turns a raw OQL text request into an executable one. getSuitableRequest parses the text with the
 * parser supplied at construction and attaches any predefined parameters. It then copies the
 * shared request state into a new InternalOqlGetRequest, which gets the parsed query.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.SelectQueryResult;
import com.dravivo.systemwideinterfaces.core.IContext;

public class InternalOqlTextGetRequest extends InternalTextGetRequest implements OQLTextGetRequest {
	
	private QueryParser queryParser;
	

	public InternalOqlTextGetRequest(QueryParser queryParser) {
		this.queryParser = queryParser;
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		String originalQuery = this.getQuery();
		SelectQuery query = this.queryParser.parseOQLQuery(originalQuery);
		// The cast requires a ParameterMap, which is the type createParameterMap produces. Any
		// other IParameterMap implementation fails here with a ClassCastException.
		if (this.getParameters() != null) {
			query.setPreDefinedParameterValues((ParameterMap)this.getParameters());
		}
		InternalOqlGetRequest ogr = new InternalOqlGetRequest();
		// This copy also replaces this request's own execution context with one derived from the
		// query text before the shared state is copied.
		InternalTextGetRequest.copy(this, ogr);
		ogr.setQuery(new SelectQueryResult(query));
		return ogr;
	}

	@Override
	public String createLogLine() {
		return logLine("OQL", this.getQuery());
	}

	@Override
	public String toTraceString() {
		return null;
	}
	
	
}
