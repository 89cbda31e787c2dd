package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.IDomainModelUtil;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.internal.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Set;
import java.util.UUID;

/**
 * Context for mapping an xpath query. Recursively used for mapping an
 * association and child objects and unions/intersects.
 */
public class QueryMapperRequest implements Cloneable {
	protected IContext context;
	protected InternalGetRequest request;
	protected SelectQuery query;
	protected InternalRetrievalSchema retrievalSchema;
	protected ResultType resultType;
	protected boolean shouldRetrieveCount;
	/**
	 * Object access case expressions are added unless a caller switches them off.
	 */
	protected boolean mustAddObjectAccessCaseExpressions = true;
	/**
	 * Used to determine whether results are restricted by the (main) metaobject's entity access rules,
	 * and to achieve this, whether to query security.
	 */
	protected boolean doNotRestrictResultsBySecurity;
	protected Mapper mapper;
	/**
	 * Set for nested requests, such as subqueries, that are mapped on behalf of another store.
	 */
	protected IQueryMapperStore parentQueryMapperStore;
	protected boolean isSecurityDisabled;
	/**
	 * False unless set. Marks requests built to query the constraints of the main metaobject.
	 */
	protected boolean isConstraintsQuery;
	/**
	 * When constructing the main query, metaobject access rules can trigger security restrictions on this metaobject.
	 * When queries are made using this request for paths that jump to the the (main) metaobject's entity again,
	 * they should not take into account metaobject access. This is used on requests created to query
	 * the constraints of the main metaobject. Those should not take into account the access ids of the main metaobject.
	 */
	protected Set<UUID> metaobjectAccessIdsToDiscard;
	/**
	 * Meta data and services.
	 */
	private final ICore core;
	private final IDomainModelUtil domainModelUtil;
	private final QueryParser queryParser;
	private final TokenResolver tokenResolver;

	public QueryMapperRequest(IContext context, ICore core, IDomainModelUtil domainModelUtil, Mapper mapper,
							  QueryParser queryParser, InternalGetRequest request, SelectQuery query, TokenResolver tokenResolver) {
		this.context = context;
		this.core = core;
		this.domainModelUtil = domainModelUtil;
		this.mapper = mapper;
		this.queryParser = queryParser;
		this.request = request;
		this.query = query;
		// The request must not be null. The security flag starts from the request and can be
		// overridden afterwards.
		isSecurityDisabled = request.isSecurityDisabled();
		this.tokenResolver = tokenResolver;
	}

	/**
	 * Takes context, services and request from the store. Retrieval schema, result type and the
	 * other flags keep their defaults, so callers set them explicitly.
	 */
	public QueryMapperRequest(IQueryMapperStore queryMapperStore, SelectQuery query) {
		this(queryMapperStore.getContext(), queryMapperStore.getCore(), queryMapperStore.getDomainModelUtil(),
			 queryMapperStore.getMapper(), queryMapperStore.getQueryParser(), queryMapperStore.getRequest(), query, queryMapperStore.getTokenResolver());
	}

	public void setContext(IContext newContext) {
		this.context = newContext;
	}

	public void setRequest(InternalGetRequest newRequest) {
		this.request = newRequest;
	}

	public void setQuery(SelectQuery newQuery) {
		this.query = newQuery;
	}

	public void setRetrievalSchema(InternalRetrievalSchema newRetrievalSchema) {
		this.retrievalSchema = newRetrievalSchema;
	}

	public void setResultType(ResultType newResultType) {
		this.resultType = newResultType;
	}

	public void setShouldRetrieveCount(boolean newShouldRetrieveCount) {
		this.shouldRetrieveCount = newShouldRetrieveCount;
	}

	public void setMustAddObjectAccessCaseExpressions(boolean newMustAddObjectAccessCaseExpressions) {
		mustAddObjectAccessCaseExpressions = newMustAddObjectAccessCaseExpressions;
	}

	public void setParentQueryMapperStore(IQueryMapperStore newParentQueryMapperStore) {
		this.parentQueryMapperStore = newParentQueryMapperStore;
	}

	public final void setSecurityDisabled(boolean newIsSecurityDisabled) {
		this.isSecurityDisabled = newIsSecurityDisabled;
	}

	@Override
	public QueryMapperRequest clone() {
		// Shallow copy: the query, retrieval schema and access id set are shared with the
		// original, not duplicated.
		QueryMapperRequest newQueryMapperRequest = new QueryMapperRequest(this.context, this.core,
				this.domainModelUtil, this.mapper, this.queryParser, this.request, this.query, tokenResolver);
		newQueryMapperRequest.retrievalSchema = this.retrievalSchema;
		newQueryMapperRequest.resultType = this.resultType;
		newQueryMapperRequest.shouldRetrieveCount = this.shouldRetrieveCount;
		newQueryMapperRequest.mustAddObjectAccessCaseExpressions = this.mustAddObjectAccessCaseExpressions;
		newQueryMapperRequest.parentQueryMapperStore = this.parentQueryMapperStore;
		// Must follow the constructor call, which resets the flag from the request and would
		// otherwise lose an overridden value.
		newQueryMapperRequest.isSecurityDisabled = this.isSecurityDisabled;
		newQueryMapperRequest.isConstraintsQuery = this.isConstraintsQuery;
		newQueryMapperRequest.metaobjectAccessIdsToDiscard = this.metaobjectAccessIdsToDiscard;
		newQueryMapperRequest.doNotRestrictResultsBySecurity = this.doNotRestrictResultsBySecurity;
		return newQueryMapperRequest;
	}

	public final boolean isConstraintsQuery() {
		return isConstraintsQuery;
	}

	public final void setConstraintsQuery(boolean isConstraintsQuery) {
		this.isConstraintsQuery = isConstraintsQuery;
	}

	public void setMetaobjectAccessIdsToDiscard(Set<UUID> metaobjectAccessIdsToDiscard) {
		this.metaobjectAccessIdsToDiscard = metaobjectAccessIdsToDiscard;
	}

	public final Set<UUID> getMetaobjectAccessIdsToDiscard() {
		return metaobjectAccessIdsToDiscard;
	}

	public final boolean doNotRestrictResultsBySecurity() {
		return doNotRestrictResultsBySecurity;
	}

	public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	public ICore getCore() {
		return this.core;
	}

	public IDomainModelUtil getDomainModelUtil() {
		return this.domainModelUtil;
	}

	/**
	 * Get the queryParser to be used for parsing xpath expressions differing from the main statement, such as nested
	 * queries.
	 */
	public QueryParser getQueryParser() {
		return queryParser;
	}

	TokenResolver getTokenResolver() {
		return tokenResolver;
	}
}
