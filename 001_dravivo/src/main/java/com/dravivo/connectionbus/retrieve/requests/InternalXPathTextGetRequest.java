/*
 * Parses the XPath text and parameters of a text get request into a select query and wraps it in a
 * new OQL request that takes over this request's settings. Subclasses override isLimitedXPath to
 * pass a stricter flag to the parser.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.SelectQueryResult;
import com.dravivo.systemwideinterfaces.core.IContext;

public class InternalXPathTextGetRequest extends InternalTextGetRequest implements XPathTextGetRequest {

	private final QueryParser queryParser;

	public InternalXPathTextGetRequest(QueryParser queryParser) {
		this.queryParser = queryParser;
	}

	protected boolean isLimitedXPath() {
		return false;
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		// Java cannot omit Scala default arguments, so positions three and four pass the parser's
		// declared defaults explicitly.
		SelectQuery query = this.queryParser.parseXPathQuery(this.getQuery(), this.getParameters(),
				this.queryParser.parseXPathQuery$default$3(), this.queryParser.parseXPathQuery$default$4(), isLimitedXPath());
		InternalOqlGetRequest ogr = new InternalOqlGetRequest();
		InternalTextGetRequest.copy(this, ogr);
		// The OQL request is flagged as coming from XPath, and only then is the parsed query set.
		ogr.setFromXPath();
		ogr.setQuery(new SelectQueryResult(query));
		return ogr;
	}

	@Override
	public String createLogLine() {
		return logLine("XPath", this.getQuery());
	}

	@Override
	public String toTraceString() {
		return null;
	}
}
