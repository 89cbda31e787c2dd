package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * Retrieves a page of the objects an XPath query selects as a data table with the given schema's
 * members, sorted by the given members ("asc" or "desc"), under the context's security unless
 * that is disabled. Amount 0 means all.
 */
public class RetrieveXPathSchemaRawAction extends CoreAction<Object> {
	private final String xpath;
	private final boolean securityDisabled;
	private final boolean retrieveCount;
	private final RetrievalSchema schema;
	private final int offset;
	private final int amount;
	private final Map<String, String> sort;
	private final boolean raw;
	private Integer queryExecutionTimeout;

	public RetrieveXPathSchemaRawAction(IContext context, String xpath, boolean securityDisabled, boolean retrieveCount,
			RetrievalSchema schema, int offset, int amount, Map<String, String> sort, boolean raw) {
		super(context);
		this.xpath = xpath;
		this.securityDisabled = securityDisabled;
		this.retrieveCount = retrieveCount;
		this.schema = schema;
		this.offset = offset;
		this.amount = amount;
		this.sort = sort;
		this.raw = raw;
	}

	/**
	 * Seconds the query may run; handed to the connection bus with the request.
	 */
	public void setQueryExecutionTimeout(Integer seconds) {
		this.queryExecutionTimeout = seconds;
	}

	@Override
	public Object execute() throws Exception {
		InternalCore core = ((Context) getContext()).getSession().getComponent().core();
		XPathTextGetRequest request = core.createXPathTextGetRequest();
		request.setQuery(xpath);
		request.setResultType(raw ? ResultType.RAW : ResultType.ENTITY);
		request.setSecurityDisabled(securityDisabled);
		request.setRetrieveCount(retrieveCount);
		if (queryExecutionTimeout != null) {
			request.setQueryTimeout(queryExecutionTimeout);
		}
		schema.setOffset(offset);
		schema.setAmount(amount);
		for (Map.Entry<String, String> entry : sort.entrySet()) {
			schema.addSortExpression(entry.getKey(), "desc".equalsIgnoreCase(entry.getValue())
				? ISortExpression.SortDirection.DESC : ISortExpression.SortDirection.ASC);
		}
		request.setRetrievalSchema(schema);
		return core.retrieveOQLDataTable(getContext(), request);
	}
}
