package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.shared.util.StringUtils;

/**
 * Creates an aggregate subquery for an attribute that is reached over associations,
 * correlated with the main from clause element.
 */
public class SubqueryForAssociatedAttributeCreator {
	private IQueryMapperStore queryMapperStore;

	public SubqueryForAssociatedAttributeCreator(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
	}

	/**
	 * Creates a subquery using the specified selectorLocation, applying the given
	 * aggregate function to the last part of the location.
	 */
	public SubQuery create(SelectorLocation selectorLocation, AggregateFunction aggregateFunction) {
		// For example, "Assoc1/Mod.Ent/Name" gives "Assoc1/Mod.Ent" and then entityName "Mod.Ent".
		String endOfLocationName = selectorLocation.getName();
		String locationButLastElement = StringUtils.substringBeforeLast(endOfLocationName, "/");
		String entityName = StringUtils.substringAfterLast(locationButLastElement, "/");
		// The unique id keeps aliases distinct when several such subqueries are built for the same
		// main query.
		String joinName = queryMapperStore.getMapper().getDatabaseName(
				"o" + queryMapperStore.getNewUniqueId() + entityName).replace('$', '.');
		
		String fromName = queryMapperStore.getMainFromClauseElement().getUniqueName();
		String xpath = createXPathQuery(selectorLocation, fromName, aggregateFunction, joinName);
		QueryParser queryParser = queryMapperStore.getQueryParser();
		// The Scala default arguments are not applied from Java, so each one is passed through its
		// generated $default$ accessor.
		SelectQuery subQuery = queryParser.parseXPathQuery(xpath, new ParameterMap(), queryParser.parseXPathQuery$default$3(),
				queryParser.parseXPathQuery$default$4(), queryParser.parseXPathQuery$default$5());
		// Renames the parsed from element to the entity and gives it joinName as its alias,
		// because the last entity in the xpath was replaced by that alias.
		correctFromClauseNameAndAlias(subQuery.getFrom(), entityName, joinName);
		String leftName = queryMapperStore.getMapper().getDatabaseName(
				"orderbyclause" + queryMapperStore.getNewUniqueId());		
		// The last join element gets a fresh alias so it can be compared by id with the main from
		// element in the where clause below.
		setAliasForLastJoinElement(subQuery.getJoin(), leftName);
		WhereClause where = createWhereTerm(fromName, leftName);
		subQuery.setWhere(where);
		SelectQuery mappedQuery = mapQuery(subQuery);
		return new SubQuery(mappedQuery);
	}

	private String createXPathQuery(SelectorLocation selectorLocation, String fromName, AggregateFunction aggregateFunction,
			String joinName) {
		StringBuilder xpathQuery = new StringBuilder();
		xpathQuery.append(aggregateFunction.name());
		xpathQuery.append("(");
		xpathQuery.append("//");
		// An odd part count means the path starts with an association. Prefixing the main from
		// name turns "Assoc/Ent/Attr" into "//Main/Assoc/<joinName>/Attr".
		if (selectorLocation.size() % 2 == 1) {
			// This means the location starts and ends with an association, so
			// prefix with the MetaObject name 
			xpathQuery.append(fromName).append('/');
		}
		String locationWithAliasedLastPart = replaceLastEntityNameByAlias(selectorLocation, joinName);
		xpathQuery.append(locationWithAliasedLastPart);
		xpathQuery.append(')');
		return xpathQuery.toString();
	}

	/**
	 * For "A/B/C/D" this returns "A/B/<joinName>/D". The last entity is replaced and the attribute
	 * is kept.
	 */
	private String replaceLastEntityNameByAlias(SelectorLocation selectorLocation, String joinName) {
		String endOfLocationName = selectorLocation.getName();
		String locationButLastPart = StringUtils.substringBeforeLast(endOfLocationName, "/");
		String locationButLast2Parts = StringUtils.substringBeforeLast(locationButLastPart, "/");
		String lastPart = StringUtils.substringAfterLast(selectorLocation.getName(), "/");
		return locationButLast2Parts + "/" + joinName + "/" + lastPart;
	}

	/**
	 * The name and the alias of the table in from clause are not correct when coming from the xpath parser. Change this.
	 */
	private void correctFromClauseNameAndAlias(FromClause fromClauseForSubQuery, String entityName, String alias) {
		FromLocation fromLocation = (FromLocation) fromClauseForSubQuery.getElements().get(0);
		fromLocation.setAlias(alias);
		fromLocation.setName(entityName);
	}	
	
	private void setAliasForLastJoinElement(JoinClause joinClauseForSubQuery, String leftName) {
		// Assumes the parsed subquery has at least one join element.
		JoinClauseElement joinElement = (JoinClauseElement) joinClauseForSubQuery.getElements().get(joinClauseForSubQuery.size() - 1);
		FromLocation fromLocation = joinElement.getFromLocation();
		fromLocation.setAlias(leftName);
	}	

	private WhereClause createWhereTerm(String rightName, String leftName) {
		// Both sides compare the database name of the id attribute: leftName.id = rightName.id.
		String idAttName = queryMapperStore.getMapper().getDatabaseName(ConnectionBusConstants.ID);
		WhereTerm newWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		newWhereTerm.setLeftElementField(new SelectorLocation(leftName + '.' + idAttName));
		newWhereTerm.setRightElementField(new SelectorLocation(rightName + '.' + idAttName));
		WhereClause whereClause = new WhereClause();
		whereClause.addItem(newWhereTerm);
		return whereClause;
	}

	private SelectQuery mapQuery(SelectQuery selectQuery) {

		InternalRetrievalSchema retrievalSchema = new InternalRetrievalSchema();
		// Depth -1 with no schema associations means the subquery gets no association queries.
		retrievalSchema.setAssociationDepth(-1);
		QueryMapperRequest associatedQueryMapperRequest = new QueryMapperRequest(queryMapperStore, selectQuery);
		associatedQueryMapperRequest.setRetrievalSchema(retrievalSchema);
		associatedQueryMapperRequest.setResultType(ResultType.RAW);
		associatedQueryMapperRequest.setParentQueryMapperStore(queryMapperStore);
		/**
		 * TODO
		 * Parsing of the select statement (during parsing with the query parser)
		 * does not yet support the recursive access rule checks like the query
		 * mapper does. The effect now is that a case expression is added for
		 * entity access when the main query is parsed. It works for the
		 * original query but here for the subquery it does not generate a
		 * correct where clause. This can result in an invalid query.
		 * It currently only happens when there are entity access rules with
		 * recursive xpaths (like 'read xpath((//My.Module.Customer/Orders/Calf/'
		 * . In this case it gives an invalid query. When the recursive access
		 * rule is changed to escape the query, like 'read xpath(../Orders/Calf/'
		 * , it results in a missing identifier.
		 * The {metaobjectAcessIdsToDiscard} are used to influence the behavior
		 * of the access rule check where needed. But for this subquery, the references
		 * to the main metaobject should not be recognized like this, and the case
		 * expressions should be passed in a later step when we generate this
		 * query ourselves. (these are added to the subquery by this returns call)
		 */
		associatedQueryMapperRequest.setMustAddObjectAccessCaseExpressions(false);
		// The main metaobject's access ids are ignored while mapping this subquery.
		associatedQueryMapperRequest.setMetaobjectAccessIdsToDiscard(queryMapperStore.getMainMetaobjectAccessIds());
		// Pass security. If it was applied, the subquery should respect this when we add case expressions later,
		// and not by detecting IS NOT NULL in the query.
		associatedQueryMapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
		QueryInstance qinst = QueryMapper.getQueryInstances(associatedQueryMapperRequest);
		return qinst.getQuery();
	}
	
}
