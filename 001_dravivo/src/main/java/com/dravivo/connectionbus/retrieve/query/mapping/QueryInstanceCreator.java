package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.LegacyModel;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scala.Tuple2;

/**
 * Builds a QueryInstance for a select query together with (association query, related object
 * query) pairs for the associations of the main metaobject, recursing into related objects while
 * the association depth allows.
 */
public class QueryInstanceCreator {
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;

	private final static Pattern DOT_SPLITTER = Pattern.compile("\\.");

	public QueryInstanceCreator(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
		this.core = queryMapperStore.getCore();
	}

	public QueryInstance getQueryInstance(SelectQuery query, IMetaObject mainMetaObject) {
		QueryInstance queryInstance = new QueryInstance();
		queryInstance.setQuery(query);
		// Without a main metaobject the instance carries only the query and no association
		// queries.
		if (mainMetaObject != null) {
			for (Iterator iterator = getDependentAssociationQueryInstances(mainMetaObject).iterator(); iterator.hasNext();) {
				Tuple2<QueryInstance, QueryInstance> associationQueryInstance = (Tuple2<QueryInstance, QueryInstance>) iterator.next(); 
				queryInstance.addAssociationQuery(associationQueryInstance);
			}
		}
		return queryInstance;
	}
	
	private List<Tuple2<QueryInstance, QueryInstance>> getDependentAssociationQueryInstances(IMetaObject rootObject) {
		InternalRetrievalSchema schema = queryMapperStore.getRetrievalSchema();
		// Without a retrieval schema the depth is 0. Associations are still queried unguided, but
		// no related object queries are created for them.
		return getAssociationsAndDescendantsQueryInstances(rootObject, schema,
				schema != null ? schema.getAssociationDepth() : 0);
	}

	/**
	 * Creates {@link QueryInstance}s for all the associations for the given rootObject and their descendants,
	 * given the specified depth. When a specified schema is available for the root object,
	 * the defined associations are queried with their own schema, the others without one.
	 * @param depth The remaining queryable depth of the complete instructions in the schema.
	 */
	private List<Tuple2<QueryInstance, QueryInstance>> getAssociationsAndDescendantsQueryInstances(IMetaObject rootObject, InternalRetrievalSchema schema, int depth) {
		ArrayList<Tuple2<QueryInstance, QueryInstance>> associationQueryInstancePairs = new ArrayList<Tuple2<QueryInstance, QueryInstance>>();
		HashSet<String> definedAssociations = new HashSet<String>(); 
		Mapper mapper = queryMapperStore.getMapper();

		// Retrieval guided.
		if (schema != null) {
			// For all defined associations, determine the direction
			for (InternalMetaAssociationSchema associationSchema : schema.getMetaAssociationSchemas()) {
				IMetaAssociation association = DomainModelUtil.getMetaAssociation(rootObject, associationSchema
						.getMetaAssociationName());
				// An association named in the retrieval schema that the metaobject lacks fails the
				// whole request.
				if (association == null) {
					throw new ConnectionBusRuntimeException("The metaobject '" + rootObject.getName()
							+ "' doesn't have the association '" + associationSchema.getMetaAssociationName()
							+ "' which is specified in the retrieval schema of this request.");
				}
				addAssociationAndDescendantsQueryInstances(mapper, associationQueryInstancePairs, association,
						rootObject, associationSchema.getRetrievalSchema(), depth);

				// Recorded so the unguided pass below skips this association and no second pair is
				// added for it.
				definedAssociations.add(association.getName());
			}
		}
		// Retrieval unguided
		if (depth > -1) {
			List<LegacyModel.LegacyAssociationType> associations = getRetrievableAssociations(rootObject, schema);

			for (IMetaAssociation association : associations) {
				if (!definedAssociations.contains(association.getName())) {
					addAssociationAndDescendantsQueryInstances(mapper, associationQueryInstancePairs, association,
							rootObject, null, depth);
				}
			}
		}
		return associationQueryInstancePairs;
	}

	private List<LegacyModel.LegacyAssociationType> getRetrievableAssociations(IMetaObject rootObject, InternalRetrievalSchema schema) {
		List<IMetaObject> newObjects = null;
		boolean onlyDeclaredMembersRetrieved = false;
		if (schema != null) {
			newObjects = schema.getNewMetaObjects();
			onlyDeclaredMembersRetrieved = schema.useOnlyDeclaredMembers();
		}
		// The new objects list is only honoured together with useOnlyDeclaredMembers. Otherwise
		// all inherited associations are taken.
		if (!onlyDeclaredMembersRetrieved) {
			// When not only declared members are retrieved, just retrieve all inherited ones from the beginning.
			// That is the performant equivalent of puting all of them in the newconnectedobjects fragment.
			newObjects = null;
		}

		// Declared-only without a new objects list means the root's own declared associations and
		// nothing from its super objects.
		boolean retrieveOnlyDeclaredAssociations = onlyDeclaredMembersRetrieved && newObjects == null;
		Collection<IMetaAssociation> allAssociations = new ArrayList<IMetaAssociation>();
		// The retrieveOnlyDeclaredAssociations flag and list of new objects serve the same purpose,
		// but within different paths. Combining them into a list is not possible. However, the flag can be translated.
		if (retrieveOnlyDeclaredAssociations) {
			allAssociations = (Collection<IMetaAssociation>) rootObject.getDeclaredMetaAssociationsParent();
		} else if (newObjects != null) {
			allAssociations.addAll(rootObject.getDeclaredMetaAssociationsParent());
			// Stops at the first super object not in newObjects. Super objects after it are
			// skipped even when they are listed.
			for (IMetaObject nextInheritedObj : rootObject.getSuperObjects()) {
				if (newObjects.contains(nextInheritedObj)) {
					Collection<? extends IMetaAssociation> newAssociations = nextInheritedObj.getDeclaredMetaAssociationsParent();
					allAssociations.addAll(newAssociations);
				} else {
					break;
				}
			}
		} else {
			allAssociations = (Collection<IMetaAssociation>) rootObject.getMetaAssociationsParent();
		}
		// Sort the associations to have a predictable order for iteration when manually creating subqueries.
		// This is to ensure that if the user requests twice the same data in a retrieve, the query looks the same
		// and can be found in a prepared cache. It also helps with debugging.
		return allAssociations.stream()
		.map(association -> (LegacyModel.LegacyAssociationType) association)
		.sorted(Comparator.comparing(LegacyModel.LegacyAssociationType::getName)).collect(Collectors.toList());
	}

	private void addAssociationAndDescendantsQueryInstances(Mapper mapper,
			List<Tuple2<QueryInstance, QueryInstance>> associationQueryInstancePairs,
			IMetaAssociation requestedAssociation, IMetaObject parent, InternalRetrievalSchema schema, int depth) {
		String associationName = requestedAssociation.getName();
		AssociationMapper associationMapper = new AssociationMapper(mapper, requestedAssociation, parent);
		IMetaObject child = defineChild(schema, associationMapper);

		// TODO We need to get rid of these special cases somewhere...
		// In this case, we also cannot find a result directly from the left table.
		boolean isSystemAssociation = associationName.equals("System.owner") || associationName.equals("System.changedBy");

		QueryInstance associationQueryInstance = null;
		if (!isSystemAssociation) {
			associationQueryInstance = new AssociationQueryInstanceCreator(queryMapperStore)
					.getAssociationQueryInstance(associationMapper, child, schema);
		}
		// TODO Also start a new separate query when result is empty.
		QueryInstance dependsOnObjectQueryInstance = null;
		if (associationQueryInstance != null || isSystemAssociation) {
			// Even specified retrievals could have more retrievals on the related object.
			if (schema != null || depth > 0) {
				dependsOnObjectQueryInstance = createDependsOnObjectQuery(child, associationMapper, isSystemAssociation,
						schema, depth);
			}
		}
		// When the association query cannot be built and this is not a system association, nothing
		// is added for the association.
		if (associationQueryInstance != null || dependsOnObjectQueryInstance != null) {
			associationQueryInstancePairs
					.add(Tuple2.apply(associationQueryInstance, dependsOnObjectQueryInstance));
		}

	}

	/**
	 * The metaobject named in the retrieval schema takes precedence over the child the association
	 * mapping reports.
	 */
	private IMetaObject defineChild(InternalRetrievalSchema schema, AssociationMapper associationMapper) {
		IMetaObject child;
		if (schema == null) {
			child = associationMapper.getChild();
		} else {
			String retrievalSchemaMetaObjectName = schema.getMetaObjectName();
			if (retrievalSchemaMetaObjectName == null) {
				// Fall back to original metaobject from mapping when not defined in the retrieval schema.
				child = associationMapper.getChild();
			} else {
				child = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(retrievalSchemaMetaObjectName);
			}
		}
		return child;
	}

	/**
	 * Builds "select * from child where child/ID IN (...)". The right side of the IN term stays
	 * null until it is filled in after mapping. For system associations a dependent where term is
	 * used instead.
	 */
	private QueryInstance createDependsOnObjectQuery(IMetaObject child, AssociationMapper associationMapper,
			boolean isSystemAssociation, InternalRetrievalSchema schema, int depth) {
		SelectQuery childQuery = new SelectQuery();
		SelectColumns columns = new SelectColumns(new SelectorLocation("*"));
		FromClause from = new FromClause(new FromLocation(child.getName()));
		childQuery.setSelectColumns(columns);
		childQuery.setFrom(from);

		// Only results for system.owner and system.changedby do not need to be part of the main query.
		SelectorLocation whereLocation = new SelectorLocation(child.getName() + "/" + ConnectionBusConstants.ID);
		whereLocation.setAccessToAll();
		WhereClause where = new WhereClause();

		if (isSystemAssociation) {
			where.addItem(childQuery.createDependentWhereTerm(whereLocation));
		} else {
			// This must stay the first where term, because the IN right side is set later through
			// getFirstWhereTerm on the mapped query.
			WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN, whereLocation, null);
			where.addItem(whereTerm);
		}
		childQuery.setWhere(where);

		InternalRetrievalSchema newSchema;
		if (schema != null) {
			// The given schema is passed on unchanged, so its own association depth governs the
			// next level.
			newSchema = schema;
			fillQueryAdditionals(childQuery, schema);
		} else {
			newSchema = new InternalRetrievalSchema();
			// Each unguided level lowers the depth by one. For example, depth 2 gives the child 1
			// and the grandchild 0, so the grandchild's associations are queried without fetching
			// their objects.
			newSchema.setAssociationDepth(depth - 1);
			fillQueryAdditionals(childQuery, child);

		}

		QueryMapperRequest childQueryMapperRequest = new QueryMapperRequest(queryMapperStore, childQuery);
		childQueryMapperRequest.setRetrievalSchema(newSchema);
		// TODO Could the query instances for assocations be built with permissions retrieval only if the user has 
		// applied security?
		childQueryMapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
		// Results of the child query are not restricted by security.
		childQueryMapperRequest.setDoNotRestrictResultsBySecurity(true);
		QueryInstance queryInstance = QueryMapper.getQueryInstances(childQueryMapperRequest);

		if (isSystemAssociation) {
			queryInstance.setSimpleAssociationName(associationMapper.getMetaAssociation().getName());
		} else {
			// Restrict the child ids to those referenced from the association table.
			DsSelectorLocation parentLocation = new DsSelectorLocation(associationMapper.getTableName()
					+ "." + associationMapper.getParentColumnName());
			DsSelectorLocation childLocation = new DsSelectorLocation(associationMapper.getTableName()
					+ "." + associationMapper.getChildColumnName());
			// Fixed column aliases for the association table's parent and child id columns.
			parentLocation.setColumnName("parent").setPrimitiveType(ConnectionBusConstants.ID_TYPE);
			childLocation.setColumnName("child").setPrimitiveType(ConnectionBusConstants.ID_TYPE);
			SelectQuery subQuery = new SelectQuery();
			subQuery.setSelectColumns(new SelectColumns(childLocation));
			subQuery.setFrom(new FromClause(new FromLocation(associationMapper.getTableName())));
			// Correlated with the outer query on the parent id, so only children linked to the
			// current parent are selected.
			subQuery.setWhere(new WhereClause(queryInstance.getQuery().createDependentWhereTerm(parentLocation)));
			queryInstance.getQuery().getWhere().getFirstWhereTerm().setRightElementField(new SubQuery(subQuery));
		}

		return queryInstance;
	}

	/**
	 * Applies offset, amount and sort order from the schema. The sort expression list must not be
	 * null. Any direction other than ASC becomes DESCENDING.
	 */
	private void fillQueryAdditionals(SelectQuery query, InternalRetrievalSchema schema) {
		query.setOffset(schema.getOffset());
		query.setLimit(schema.getAmount());

		List<ISortExpression> sortExpressionList = schema.getSortExpressions();
		if (sortExpressionList.size() > 0) {
			OrderByTerms orderByTerms = new OrderByTerms();
			query.setOrderByTerms(orderByTerms);

			for (ISortExpression sortExp : sortExpressionList) {
				SelectorLocation field = new SelectorLocation(sortExp.getMemberName());
				OrderByTerm sfldTerm = new OrderByTerm(field);
				sfldTerm.setDirection((sortExp.getDirection() == ISortExpression.SortDirection.ASC) ? OrderByTerm.OrderByType.ASCENDING
						: OrderByTerm.OrderByType.DESCENDING);
				orderByTerms.addTerm(sfldTerm);
			}
		}
	}

	// Copies the order by terms of the original query that refer to attributes of the given metaobject.
	private void fillQueryAdditionals(SelectQuery query, IMetaObject metaObjectEntity) {

		// Only terms naming a primitive attribute of the given metaobject are copied. If none
		// match, the query keeps no order by.
		OrderByTerms originalOrderByTerms = queryMapperStore.getOriginalQuery().getOrderByTerms();
		// handle order by
		if (originalOrderByTerms != null && originalOrderByTerms.size() > 0) {
			OrderByTerms newSortFields = null;
			for (OrderByTerm sfldTerm : originalOrderByTerms) {
				SelectColumn field = sfldTerm.getField();
				String attributeName = null;

				if (field instanceof DsSelectorLocation) {
					DsSelectorLocation fromLocation = (DsSelectorLocation) field;
					// For a column name like "a.b.Name", only the part after the last dot is used:
					// "Name".
					String[] parts = DOT_SPLITTER.split(fromLocation.getColumnName());
					attributeName = parts[parts.length - 1];
				} else if (field instanceof SelectorLocation) {
					SelectorLocation fromLocation = ((SelectorLocation) field);
					// Paths longer than two parts are not copied.
					if (fromLocation.size() == 1) {
						// Like 'orderby(SomeString, ...)'.
						attributeName = fromLocation.getName();
					} else if (fromLocation.size() == 2) {
						// Like 'orderby(Association/SomeString, ...)'.
						attributeName = fromLocation.get(1);
					}
				}
				if (attributeName != null && metaObjectEntity.getMetaPrimitive(attributeName) != null) {
					if (newSortFields == null) {
						newSortFields = new OrderByTerms();
					}
					OrderByTerm newOrderByTerm = new OrderByTerm(new SelectorLocation(attributeName));
					newOrderByTerm.setDirection(sfldTerm.getDirection());
					newSortFields.addTerm(newOrderByTerm);
				}
			}
			if (newSortFields != null) {
				query.setOrderByTerms(newSortFields);
			}
		}
	}
}
