package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.queryparser.QueryParser;

/**
 * An XPath request whose query may not use mathematical operators.
 */
public class InternalLimitedXPathTextGetRequest extends InternalXPathTextGetRequest {

	public InternalLimitedXPathTextGetRequest(QueryParser queryParser) {
		super(queryParser);
	}

	@Override
	protected boolean isLimitedXPath() {
		return true;
	}
}
