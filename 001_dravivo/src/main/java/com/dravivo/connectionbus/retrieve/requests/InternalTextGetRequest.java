/*
 * Base for get requests given as query text plus an optional parameter map. Subclasses turn it
 * into a concrete request. Before the shared state is copied, copy gives the source a query
 * context derived from its text. toString renders a one-line summary with the retrieval schema's
 * depth, offset and amount.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.ITextGetRequest;

import java.util.UUID;

public abstract class InternalTextGetRequest extends InternalGetRequest implements ITextGetRequest {

	private String query;
	private IParameterMap parameters;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public IParameterMap getParameters() {
		return this.parameters;
	}

	public void setParameters(IParameterMap parameters) {
		this.parameters = parameters;
	}

	@Override
	public ParameterMap createParameterMap() {
		return new ParameterMap();
	}

	/**
	 * Mutates the source: its execution context is replaced before the base copy runs, so the base
	 * copy sees the derived context. The query text must be non-null, because getBytes is called
	 * on it.
	 */
	public static void copy(InternalTextGetRequest from, InternalGetRequest to) {
		from.setExecutionContext(copyOfExecutionContextWithQueryContext(from.getQuery(), from.getExecutionContext()));
		InternalGetRequest.copy(from, to);
	}

	private static ExecutionContext copyOfExecutionContextWithQueryContext(String queryString, ExecutionContext parent) {
		// nameUUIDFromBytes builds a name-based UUID, so the same query text always gives the same
		// query context id. getBytes uses the platform default charset.
		String queryContext = UUID.nameUUIDFromBytes(queryString.getBytes()).toString();
		ExecutionContext context = parent.withQueryContext(queryContext);
		return context;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.getClass().getSimpleName());
		sb.append(" (");
		sb.append("depth = ");

		// A depth of -1 marks a request without a retrieval schema. Offset and amount appear only
		// when positive: offset 0 with amount 10 gives "(depth = 2, amount = 10): ...".
		int depth = -1;
		if (getRetrievalSchema() != null)
			depth = getRetrievalSchema().getAssociationDepth();
		sb.append(depth);

		if (getRetrievalSchema() != null) {
			IRetrievalSchema schema = getRetrievalSchema();
			if (schema.getOffset() > 0) {
				sb.append(", offset = ");
				sb.append(schema.getOffset());
			}
			if (schema.getAmount() > 0) {
				sb.append(", amount = ");
				sb.append(schema.getAmount());
			}
		}
		sb.append("): ");

		// cleans multiline strings to single line string without line feeds
		String q = query.replace("\n", " ");

		// Only '\n' is replaced, so any '\r' characters stay in the output.
		sb.append(q);

		String toString = sb.toString();
		return toString;
	}

}
