/*
 * Holds an entity name and an attribute name and builds the OQL text from them on each call.
 * getSuitableRequest parses that text into a new OQL request that carries over this request's
 * settings, and createLogLine logs the same text.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.SelectQueryResult;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Asks the next value of an autonumber attribute: SELECT NEXTVALUE(attribute) FROM entity.
 */
public class InternalAutoNumberNextValueGetRequest extends InternalGetRequest {

	private final QueryParser queryParser;
	private final String entityName;
	private final String attributeName;

	public InternalAutoNumberNextValueGetRequest(QueryParser queryParser, String entityName, String attributeName) {
		this.queryParser = queryParser;
		this.entityName = entityName;
		this.attributeName = attributeName;
	}

	private String query() {
		// Both names go into the text exactly as given, with nothing added around them.
		return "SELECT NEXTVALUE(" + attributeName + ") FROM " + entityName;
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		InternalOqlGetRequest ogr = new InternalOqlGetRequest();
		// Settings are copied before the query is set, so the OQL request runs with this request's
		// options plus the generated query.
		InternalGetRequest.copy(this, ogr);
		ogr.setQuery(new SelectQueryResult(queryParser.parseOQLQuery(query())));
		return ogr;
	}

	@Override
	public String createLogLine() {
		return logLine("AutoNumber", query());
	}

	@Override
	public String toTraceString() {
		return null;
	}
}
