package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Runs an aggregate XPath query such as COUNT(//Module.Entity[...]) and gives its value as a Long
 * (a Double for AVG), under the context's security unless that is disabled.
 */
public class RetrieveXPathAggregateSchemaAction extends CoreAction<Object> {
	private final String xpath;
	private final RetrievalSchema schema;
	private final boolean securityDisabled;
	private final boolean raw;
	private Integer queryExecutionTimeout;

	public RetrieveXPathAggregateSchemaAction(IContext context, String xpath, RetrievalSchema schema, boolean securityDisabled,
			boolean raw) {
		super(context);
		this.xpath = xpath;
		this.schema = schema;
		this.securityDisabled = securityDisabled;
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
		request.setRetrievalSchema(schema);
		if (queryExecutionTimeout != null) {
			request.setQueryTimeout(queryExecutionTimeout);
		}
		DataTable table = core.retrieveOQLDataTable(getContext(), request);
		Object value = table.getRows().get(0).getValue(getContext(), 0);
		return value instanceof Number && !(value instanceof Double) ? (Object) ((Number) value).longValue() : value;
	}
}
