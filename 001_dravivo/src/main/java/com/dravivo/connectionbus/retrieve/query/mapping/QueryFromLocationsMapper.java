/*
 * Rewrites the object-level from and join clauses of the store's original query into table-level
 * ones: entity names become table names, and each association path in a join becomes explicit
 * joins on association and entity tables. mapQueryFromLocations runs the from-clause pass first
 * and then the join pass. mapJoinElement splits a path into source/association/destination
 * triples, and handleLocationStep builds one or two join elements per triple. An
 * AssociationMappingHistory carries the current table alias and ID column from one triple to the
 * next. Every produced element goes through addJoinElement, which builds the new JoinClause and
 * indexes security column infos by destination alias, so getJoinClause and
 * getLocationSelectColumnInfo are read after mapping.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.internal.ICore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryFromLocationsMapper
{
	/**
	 * Supplies the original query, mapper, domain model util, unique IDs and registries, and is
	 * also written to through addIdReference and addDependentJoinElements.
	 */
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;
	/**
	 * Created lazily by addJoinElement; stays null when nothing was joined.
	 */
	private JoinClause newJoinClause;
	/**
	 * Created lazily and keyed by destination alias; null until an added element carries security
	 * column infos.
	 */
	private Map<String, SelectColumnInfo> locationSelectColumnInfos;

	public QueryFromLocationsMapper(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.core = queryMapperStore.getCore();
	}

	/**
	 * The from pass runs first so from locations already hold table names and have their dependent
	 * join entries registered before join paths are expanded.
	 */
	public void mapQueryFromLocations()
	{
		mapFromClauseLocations();
		mapJoinClauseLocations();
	}

	private void mapFromClauseLocations()
	{
		FromClause from = queryMapperStore.getOriginalQuery().getFrom();
		// A query without a from clause is left untouched; among from elements, only Location
		// instances are rewritten.
		if (from == null) {
			return;
		}

		// Map from clause elements.
		Mapper mapper = queryMapperStore.getMapper();
		for (FromClauseElement element : from.getElements()) {
			if (element instanceof Location) {
				mapFromClauseLocation(mapper, (Location) element);
			}
		}
	}

	private void mapFromClauseLocation(Mapper mapper, Location location)
	{
		// A from location must be a single entity name; a path such as "A/assoc/B" (size 3) is
		// rejected.
		if (location.size() > 1) {
			throw new ConnectionBusRuntimeException(
					"From clauses don't support long paths.");
		}
		IMetaObject metaObject = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(location.getName());
		// The name is replaced in place, and the resulting unique name is registered so join
		// elements depending on this location can be collected later.
		location.setName(mapper.getTableName(metaObject));
		queryMapperStore.addDependentJoinElements(location.getUniqueName());
	}
	
	private void mapJoinClauseLocations()
	{
		JoinClause join = queryMapperStore.getOriginalQuery().getJoin();
		
		// Without a join clause there is nothing to map and newJoinClause stays null.
		if (join != null) {
			for (JoinClauseElement element : join.getElements()) {
				mapJoinElement(element);
			}
		}
	}

	/**
	 * Links consecutive triples of one path. If a step stopped at an association table, the mapper
	 * is kept so the next source ID column is its child column. If it stopped at an entity table,
	 * the mapper is null and the table name is that entity's alias.
	 */
	private class AssociationMappingHistory {
		AssociationMapper previousAssociationMapper;
		String previousAssociationTableName;
	}
	
	/**
	 * Expands one join element into table joins, choosing between the single-entity case and the
	 * triple-by-triple walk over an association path.
	 */
	public void mapJoinElement(JoinClauseElement element)
	{
		FromLocation fromLocation = element.getFromLocation();
		int fromLocationSize = fromLocation.size();

		if (fromLocationSize < 1) {
			throw new ConnectionBusRuntimeException("Unknown size of join element '"
					+ element.toString() + "'.");
		}
		
		// Join from 1 table to another is special case, can't use the same code as join with size > 1.
		if (fromLocationSize == 1) {
			mapSingleSizeJoinElement(element, fromLocation);
			return;
		}

		// A path with an even number of parts has no source entity in front; prefix it with the main from clause element.
		if (fromLocationSize % 2 == 0) {
			// For example, with main from unique name "t", the path "assoc/B" (size 2) becomes
			// "t/assoc/B" (size 3).
			String mainUniqueLocation = queryMapperStore.getMainFromClauseElement().getUniqueName();
			fromLocation.setName(mainUniqueLocation + '/' + fromLocation.getName());
			fromLocationSize = fromLocation.size();
		}

		// After prefixing, paths are odd-length: size 3 gives one triple at i=0, and size 5 gives
		// triples at i=0 and i=2. The loop breaks on the triple whose destination is
		// lastElementIndex, so get(i + 2) never reads past the end.
		int lastElementIndex = fromLocationSize - 1;
		AssociationMappingHistory history = new AssociationMappingHistory();
		for (int i = 0; i < fromLocation.size(); i = i + 2) {
			String sourceEntityName = fromLocation.get(i);
			String associationStep = fromLocation.get(i + 1);
			String destinationEntityName = fromLocation.get(i + 2);
			// Only the first triple's source is a query location; later sources are tables created
			// by the previous step and found through history.
			boolean isFromClauseArtifact = i == 0;
			boolean isLastLocationElement = (lastElementIndex == i + 2);
			
			// Each step is "source entity / association / destination entity".
			handleLocationStep(element, fromLocation, history, isFromClauseArtifact, isLastLocationElement, sourceEntityName, associationStep, destinationEntityName);

			if (isLastLocationElement) {
				break;
			}
		}
	}

	/**
	 * A one-part join names an entity directly. The table name replaces it, the alias and the
	 * original where clause carry over, and the location is marked as used for attributes and
	 * registered for dependent joins.
	 */
	private void mapSingleSizeJoinElement(JoinClauseElement element, FromLocation fromLocation)
	{
		IMetaObject metaObject = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(fromLocation.getName());
		String tableName = queryMapperStore.getMapper().getTableName(metaObject);
		FromLocation newFromLocation = new FromLocation(tableName);
		
		MetaObjectInfo metaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(fromLocation.getUniqueName());
		if (metaObjectInfo != null) {
			metaObjectInfo.setUsedForAttributes();
		}

		String alias = fromLocation.getAlias();
		if (alias != null) {
			newFromLocation.setAlias(alias);
		}

		JoinClauseElement newJoinElement = new JoinClauseElement(element.getOperator().getType());
		newJoinElement.setFromLocation(newFromLocation);
		if (element.getWhereClause() != null) {
			newJoinElement.setWhereClause(element.getWhereClause());
		}
		addJoinElement(newJoinElement);
		
		queryMapperStore.addDependentJoinElements(newFromLocation.getUniqueName());
	}

	private class EntityDbInfo {
		final IMetaObject sourceMetaObject;
		final String sourceTableName;
		final String sourceIdColumnName;
		final boolean useAlias;

		EntityDbInfo(IMetaObject sourceMetaObject, String sourceTableName, String sourceIdColumnName, boolean useAlias) {
			this.sourceMetaObject = sourceMetaObject;
			this.sourceTableName = sourceTableName;
			this.sourceIdColumnName = sourceIdColumnName;
			this.useAlias = useAlias;
		}
	}
	
	/**
	 * Builds the joins for one triple. The first join reaches the association table (or a second
	 * copy of the source for system associations). The second join, when needed, reaches the
	 * destination table. Otherwise history is set so the next triple continues from the
	 * association table.
	 */
	private void handleLocationStep(JoinClauseElement element, FromLocation fromLocations, AssociationMappingHistory history,
			boolean isFirstStep, boolean isLastStep, String sourceEntityName, String associationStep, String destinationEntityName) {
		// A leading "@" marks an inverse traversal; for example, "@X" gives association name "X"
		// with isInverse true.
		boolean isInverse = associationStep.startsWith("@");
		String associationName = isInverse ? associationStep.substring(1) : associationStep;
		// The owner and changedBy system associations take separate branches in alias and join
		// creation.
		boolean isSystemAssociation = "System.owner".equals(associationName) || "System.changedBy".equals(associationName);
		EntityDbInfo sourceEntityDbInfo = getSourceEntityDbInfo(sourceEntityName, isFirstStep, history, isSystemAssociation);
		IMetaObject persistableDestinationMetaObject = queryMapperStore.getDomainModelUtil()
				.getPersistableMetaObject(destinationEntityName);
		// isDirectTarget holds only for a system association that is inverse or whose destination
		// name fails core.isSubClassOf against "System.User". Its association is then resolved
		// from the destination side.
		boolean isDirectTarget = isSystemAssociation
				&& (isInverse || !core.isSubClassOf("System.User", persistableDestinationMetaObject.getName()));
		AssociationMapper associationMapper = getAssociationMapper(associationName,
				isInverse, isDirectTarget, sourceEntityDbInfo, persistableDestinationMetaObject);
		IMetaAssociation metaAssociation = associationMapper.getMetaAssociation();
		String associatedTableAlias = getOrCreateAssociatedTableAlias(isFirstStep, isSystemAssociation, sourceEntityName,
				sourceEntityDbInfo, metaAssociation);
		SelectColumnInfo selectColumnInfo = createSecurityColumnInfo(isFirstStep, sourceEntityDbInfo, persistableDestinationMetaObject,
				metaAssociation, associatedTableAlias, history);

		JoinClauseElement newJoinClauseElement1 = createFirstJoin(element.getOperator().getType(),
				isFirstStep, isSystemAssociation, sourceEntityDbInfo, associationMapper,
				associatedTableAlias, selectColumnInfo, isDirectTarget);

		// The destination table is joined on the last step. It is also joined when the target is
		// direct or when the destination equals neither end of the association, since the
		// association table alone then does not reach the destination entity.
		boolean createSecondClause = isLastStep;
		if (isDirectTarget || !metaAssociation.getParent().equals(persistableDestinationMetaObject)
				&& !metaAssociation.getChild().equals(persistableDestinationMetaObject)) {
			createSecondClause = true;
		}

		// Intermediate step ending on an association end: the destination entity table is skipped,
		// and the next triple joins straight from the association table through its child column.
		if (!createSecondClause) {
			if (newJoinClauseElement1 != null) {
				addJoinElement(newJoinClauseElement1);
			}
			history.previousAssociationMapper = associationMapper;
			history.previousAssociationTableName = associatedTableAlias;
		} else {
			JoinClauseElement newJoinClauseElement2 = createSecondJoin(element, fromLocations,
					history, isLastStep, persistableDestinationMetaObject,
					sourceEntityDbInfo.sourceMetaObject, isDirectTarget, associationMapper,
					selectColumnInfo, associatedTableAlias);

			// The first join is added before the second because the second join's condition refers
			// to associatedTableAlias.
			if (newJoinClauseElement1 != null) {
				addJoinElement(newJoinClauseElement1);
			}
			addJoinElement(newJoinClauseElement2);

			// Dependent elements registered under the final table's unique name are removed and
			// appended once, after the path's joins. INNER ones take the original element's
			// operator type so an outer path is not narrowed by an inner join on it.
			if (isLastStep) {
				Iterable<JoinClauseElement> dependentJoinElements = queryMapperStore.getDependentJoinCollection().getAndRemoveDependentJoinElements(
						newJoinClauseElement2.getFromLocation().getUniqueName());
				if (dependentJoinElements != null) {
					for (JoinClauseElement joinElement : dependentJoinElements) {
						if (JoinOperator.JoinOperatorType.INNER.equals(joinElement.getOperator().getType())) {
							joinElement.getOperator().setType(element.getOperator().getType());
						}
						addJoinElement(joinElement);
					}
				}
			}
		}
	}

	private EntityDbInfo getSourceEntityDbInfo(String sourceMetaObjectName, boolean isFirstStep, AssociationMappingHistory history,
			boolean markAttributesUsed)
	{
		if (isFirstStep) {
			// The first step resolves its source from query locations; later steps take it from
			// history.
			return getSourceEntityDbInfoForFirstStep(sourceMetaObjectName, markAttributesUsed);
		} else {
			return getSourceEntityDbInfoForNextSteps(sourceMetaObjectName, history);
		}
	}

	private EntityDbInfo getSourceEntityDbInfoForFirstStep(String sourceMetaObjectName, boolean markAttributesUsed)
	{
		// The source is looked up among original from locations, then among join parts.
		MetaObjectInfo sourceMetaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(sourceMetaObjectName);
		if (sourceMetaObjectInfo == null) {
			sourceMetaObjectInfo = queryMapperStore.getJoinPartFromLocation(sourceMetaObjectName);
		}
		// A found location with no from location comes from a sub query and cannot be joined from.
		if (sourceMetaObjectInfo != null && sourceMetaObjectInfo.getFromLocation() == null) {
			throw new ConnectionBusRuntimeException("Query with sub query cannot contain join elements.");
		}

		String objectName;
		boolean useAlias = false;
		String sourceTableName;
		if (sourceMetaObjectInfo != null) {
			// When the lookup key is an alias, for example "x" for a location ending in "A", the
			// names differ and the alias is used as the source table name.
			objectName = sourceMetaObjectInfo.getFromLocation().getLastElement();
			if (!objectName.equals(sourceMetaObjectName)) {
				useAlias = true;
			}
			// Only system-association steps pass true here, marking the source location as used
			// for attributes.
			if (markAttributesUsed) {
				sourceMetaObjectInfo.setUsedForAttributes();
			}
		} else {
			objectName = sourceMetaObjectName;
		}
		
		IMetaObject sourceMetaObject = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(objectName);
		if (useAlias) {
			sourceTableName = sourceMetaObjectName;
		} else {
			sourceTableName = queryMapperStore.getMapper().getTableName(sourceMetaObject);
		}
		
		String sourceIdColumnName = queryMapperStore.getMapper().getColumnName(sourceMetaObject.getModelGUID(),
				sourceMetaObject.getName(), ConnectionBusConstants.ID);
		return new EntityDbInfo(sourceMetaObject, sourceTableName, sourceIdColumnName, useAlias);
	}

	/**
	 * The source table is whatever the previous step left in history, so useAlias is always false
	 * here.
	 */
	private EntityDbInfo getSourceEntityDbInfoForNextSteps(String sourceMetaObjectName, AssociationMappingHistory history)
	{
		IMetaObject sourceMetaObject = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(sourceMetaObjectName);
		String sourceIdColumnName;
		// If the previous step ended at an association table, the link column is that
		// association's child column; otherwise it is the entity's ID column.
		if (history.previousAssociationMapper != null) {
			sourceIdColumnName = history.previousAssociationMapper.getChildColumnName();
		} else {
			sourceIdColumnName = queryMapperStore.getMapper().getColumnName(sourceMetaObject
					.getModelGUID(), sourceMetaObject.getName(), ConnectionBusConstants.ID);
		}
		return new EntityDbInfo(sourceMetaObject, history.previousAssociationTableName, sourceIdColumnName, false);
	}
	
	private AssociationMapper getAssociationMapper(String associationName, boolean isInverse,
			boolean isDirectTarget, EntityDbInfo sourceEntityDbInfo, IMetaObject persistableDestinationMetaObject)
	{
		// A direct target is resolved on the destination meta object and always treated as
		// inverse.
		if (isDirectTarget) {
			return getAssociationMapper(persistableDestinationMetaObject, associationName, true);
		}
		return getAssociationMapper(sourceEntityDbInfo.sourceMetaObject, associationName, isInverse);
	}

	private AssociationMapper getAssociationMapper(IMetaObject sourceMetaObject, String metaAssociationName,
			boolean isInverseAssociation)
	{
		IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(sourceMetaObject,
				metaAssociationName);
		// An unknown association name on the given meta object throws instead of yielding a
		// mapper.
		if (metaAssociation == null) {
			throw new ConnectionBusRuntimeException("There isn't a meta association with name '"
					+ metaAssociationName + "' of meta object '" + sourceMetaObject.getName() + "'.");
		}
		return new AssociationMapper(queryMapperStore.getMapper(), metaAssociation, sourceMetaObject,
				isInverseAssociation);
	}

	private String getOrCreateAssociatedTableAlias(boolean isFirstStep, boolean isSystemAssociation,
			String sourceMetaObjectName, EntityDbInfo sourceEntityDbInfo, IMetaAssociation metaAssociation)
	{
		String associatedTableAlias;
		// System associations get an alias based on the parent when the source is a subclass of
		// the association parent. On the first step they reuse the source's alias or table.
		// Otherwise they get a fresh alias based on the source entity. Other associations always
		// get a fresh alias based on the association name.
		if (isSystemAssociation) {
			if (sourceEntityDbInfo.sourceMetaObject.isSubClassOf(metaAssociation.getParent())) {
				associatedTableAlias = createAlias(metaAssociation.getParent().getName());
			} else if (isFirstStep) {
				if (sourceEntityDbInfo.useAlias) {
					associatedTableAlias = sourceMetaObjectName;
				} else {
					associatedTableAlias = sourceEntityDbInfo.sourceTableName;
				}
			} else {
				associatedTableAlias = createAlias(sourceEntityDbInfo.sourceMetaObject.getName());
			}
		} else {
			associatedTableAlias = createAlias(metaAssociation.getName());
		}
		return associatedTableAlias;
	}

	private SelectColumnInfo createSecurityColumnInfo(boolean isFirstStep, EntityDbInfo sourceEntityDbInfo,
			IMetaObject persistableDestinationMetaObject, IMetaAssociation metaAssociation, String newTableName,
			AssociationMappingHistory history)
	{
		SelectColumnInfo selectColumnInfo;
		// When the source is on the parent side, the info is built for the source with the source
		// table as parent alias. Otherwise it is built for the destination.
		if (sourceEntityDbInfo.sourceMetaObject.isSubClassOf(metaAssociation.getParent())) {
			selectColumnInfo = new SelectColumnInfo(sourceEntityDbInfo.sourceMetaObject, metaAssociation);
			selectColumnInfo.setAssociationParentAlias(sourceEntityDbInfo.sourceTableName);
			// On later steps that start from an association table, the parent ID is that table's
			// child column rather than an entity ID.
			if (!isFirstStep && history.previousAssociationMapper != null) {
				selectColumnInfo.setAssociationParentIdColumn(history.previousAssociationMapper.getChildColumnName());
			}
		} else {
			selectColumnInfo = new SelectColumnInfo(persistableDestinationMetaObject, metaAssociation);
		}
		selectColumnInfo.setSourceAlias(sourceEntityDbInfo.sourceTableName);
		selectColumnInfo.setFromAlias(newTableName);
		return selectColumnInfo;
	}

	private JoinClauseElement createFirstJoin(JoinOperator.JoinOperatorType joinType, boolean isFirstStep, boolean isSystemAssociation,
			EntityDbInfo sourceEntityDbInfo, AssociationMapper associationMapper, String associatedTableAlias,
			SelectColumnInfo selectColumnInfo, boolean isDirectTarget)
	{
		JoinClauseElement newJoinClause;
		if (isSystemAssociation) {
			// Source on the parent side: join the association table on its parent column.
			if (!isDirectTarget && sourceEntityDbInfo.sourceMetaObject.isSubClassOf(associationMapper.getParent())) {
				String parentIdColumn = associationMapper.getParentColumnName();
				newJoinClause = createFirstJoin(joinType, associationMapper.getTableName(),
						associatedTableAlias, parentIdColumn, sourceEntityDbInfo);
				FromLocation fromLocation = newJoinClause.getFromLocation();
				selectColumnInfo.setDestinationAlias(fromLocation.getUniqueName());
				fromLocation.setSecurityColumnNames(selectColumnInfo);
			} else if (isFirstStep) {
				newJoinClause = null;
			} else {
				Mapper mapper = queryMapperStore.getMapper();
				newJoinClause = createFirstJoin(joinType, mapper.getTableName(sourceEntityDbInfo.sourceMetaObject),
						associatedTableAlias, mapper.getColumnName(sourceEntityDbInfo.sourceMetaObject.getModelGUID(),
								sourceEntityDbInfo.sourceMetaObject.getName(),
								ConnectionBusConstants.ID),
						sourceEntityDbInfo);
				FromLocation fromLocation = newJoinClause.getFromLocation();
				selectColumnInfo.setAssociationParentAlias(associatedTableAlias);
				selectColumnInfo.setAssociationParentIdColumn(null);
				selectColumnInfo.setDestinationAlias(fromLocation.getUniqueName());
				fromLocation.setSecurityColumnNames(selectColumnInfo);
			}
		} else {
			String associationParentIdColumn = associationMapper.getParentColumnName();
			newJoinClause = createFirstJoin(joinType, associationMapper.getTableName(),
					associatedTableAlias, associationParentIdColumn, sourceEntityDbInfo);
			if (isFirstStep) {
				IMetaObject sourceMetaObject = sourceEntityDbInfo.sourceMetaObject;
				// When the source is not the association's parent side, its query location is
				// marked as used for attributes.
				if (!associationMapper.getParent().isSubClassOf(sourceMetaObject)) {
					MetaObjectInfo sourceMetaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(
							sourceMetaObject.getName());
					if (sourceMetaObjectInfo != null) {
						sourceMetaObjectInfo.setUsedForAttributes();
					}
				}
			}
			FromLocation fromLocation = newJoinClause.getFromLocation();
			selectColumnInfo.setDestinationAlias(fromLocation.getUniqueName());
			fromLocation.setSecurityColumnNames(selectColumnInfo);
		}

		return newJoinClause;
	}

	/**
	 * Builds "JOIN tableName alias ON alias.parentColumn = sourceTable.sourceIdColumn". With alias
	 * "a3X", parent column "p" and source "t.id", the condition reads "a3X.p = t.id".
	 */
	private JoinClauseElement createFirstJoin(JoinOperator.JoinOperatorType joinType, String tableName,
			String associatedTableAlias, String associationParentIdColumn, EntityDbInfo sourceEntityDbInfo)
	{
		JoinClauseElement newJoinClauseElement = new JoinClauseElement(joinType);
		newJoinClauseElement.setFromLocation(new FromLocation(tableName, associatedTableAlias));

		WhereTerm wt = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);

		DsSelectorLocation dsSelLoc;
		dsSelLoc = new DsSelectorLocation(associatedTableAlias + '.' + associationParentIdColumn);
		wt.setLeftElementField(dsSelLoc);

		dsSelLoc = new DsSelectorLocation(
				sourceEntityDbInfo.sourceTableName + '.' + sourceEntityDbInfo.sourceIdColumnName);
		wt.setRightElementField(dsSelLoc);
		// Only the source-side field is registered as an ID reference.
		queryMapperStore.addIdReference(dsSelLoc);

		WhereClause wc = new WhereClause();
		wc.addItem(wt);
		newJoinClauseElement.setWhereClause(wc);

		return newJoinClauseElement;
	}

	private JoinClauseElement createSecondJoin(JoinClauseElement originalJoinElement, FromLocation fromLocations,
			AssociationMappingHistory history, boolean isLastLocationElement, IMetaObject persistableDestinationMetaObject,
			IMetaObject sourceMetaObject, boolean isDirectTarget, AssociationMapper associationMapper, SelectColumnInfo selectColumnInfo,
			String associatedTableAlias)
	{
		Mapper mapper = queryMapperStore.getMapper();
		// A direct target joins the association's own table; otherwise it joins the destination
		// entity table.
		String tableName = isDirectTarget ? associationMapper.getTableName() : mapper
				.getTableName(persistableDestinationMetaObject);
		FromLocation newFromLocation = new FromLocation(tableName);
		
		IMetaAssociation metaAssociation = associationMapper.getMetaAssociation();

		if (isLastLocationElement) {
			// On the last step, the query location is marked as used for attributes only when the
			// destination is not an association end or the target is direct. The original
			// element's alias is kept.
			MetaObjectInfo metaObjectInfo = queryMapperStore.getOriginalQueryFromLocations().get(
					fromLocations.getUniqueName());
			if (metaObjectInfo != null) {
				if (isDirectTarget || !metaAssociation.getParent().equals(persistableDestinationMetaObject)
						&& !metaAssociation.getChild().equals(persistableDestinationMetaObject)) {
					metaObjectInfo.setUsedForAttributes();
				}
			}
			
			String alias = fromLocations.getAlias();
			if (alias != null) {
				newFromLocation.setAlias(alias);
			}
		} else {
			// An intermediate destination gets a fresh alias, and history resets so the next
			// triple starts from this entity table using its ID column.
			String entityAlias = createAlias(persistableDestinationMetaObject.getName());
			newFromLocation.setAlias(entityAlias);
			history.previousAssociationMapper = null;
			history.previousAssociationTableName = entityAlias;
		}
		
		JoinClauseElement newJoinClauseElement = new JoinClauseElement(originalJoinElement.getOperator().getType());
		newJoinClauseElement.setFromLocation(newFromLocation);

		// When the source is not on the parent side, the destination table acts as the association
		// parent for security columns.
		if (!sourceMetaObject.isSubClassOf(metaAssociation.getParent())) {
			selectColumnInfo.setAssociationParentAlias(newFromLocation.getUniqueName());
		}

		selectColumnInfo.setDestinationAlias(newFromLocation.getUniqueName());
		// where clause
		WhereTerm wt = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);

		DsSelectorLocation dsSelLoc;
		String parentIdColumnName;
		if (isDirectTarget) {
			parentIdColumnName = associationMapper.getParentColumnName();
		} else {
			parentIdColumnName = mapper.getColumnName(persistableDestinationMetaObject.getModelGUID(),
					persistableDestinationMetaObject.getName(), ConnectionBusConstants.ID);
		}
		// The condition is "newLocation.parentId = associatedAlias.childColumn", for example "B.id
		// = a3X.c" on the non-direct path.
		dsSelLoc = new DsSelectorLocation(newFromLocation.getUniqueName() + '.' + parentIdColumnName);
		wt.setLeftElementField(dsSelLoc);

		String childIdColumnName = associationMapper.getChildColumnName();
		dsSelLoc = new DsSelectorLocation(associatedTableAlias + '.' + childIdColumnName);
		wt.setRightElementField(dsSelLoc);
		queryMapperStore.addIdReference(dsSelLoc);

		WhereClause wc = new WhereClause();
		wc.addItem(wt);
		newJoinClauseElement.setWhereClause(wc);
		// The original element's filter is merged into the generated join condition, so the user's
		// condition stays on the final join.
		if (originalJoinElement.getWhereClause() != null) {
			mergeWhereClause(originalJoinElement.getWhereClause(), wc);
		}
		return newJoinClauseElement;
	}
	
	private void mergeWhereClause(WhereClause originalWhereClause, WhereClause newClause) {
		// When the operator type or deny flag differ, the original clause is nested as one item to
		// keep its semantics. Otherwise its items are spliced in directly, and a null item list
		// adds nothing.
		if (!newClause.getWhereClauseOperatorType().equals(originalWhereClause.getWhereClauseOperatorType())
				|| newClause.mustDeny() != originalWhereClause.mustDeny()) {
			newClause.addItem(originalWhereClause);
		} else if (originalWhereClause.getItems() != null) {
			for (WhereClauseItem item : originalWhereClause.getItems()) {
				newClause.addItem(item);
			}
		}
	}
	
	public SelectColumnInfo getLocationSelectColumnInfo(String locationName) {
		// Returns null before any element with security column infos has been added.
		if (locationSelectColumnInfos == null) {
			return null;
		}
		return locationSelectColumnInfos.get(locationName);
	}
	
	public void addJoinElement(JoinClauseElement element) {
		if (newJoinClause == null) {
			newJoinClause = new JoinClause();
			newJoinClause.addElements(element);
		} else if (!newJoinClause.contains(element)) {
			newJoinClause.addElements(element);
		}
		
		Set<SelectColumnInfo> columninfos = element.getFromLocation().getSecurityColumnNames();
		if (columninfos != null && columninfos.size() > 0) {
			if (locationSelectColumnInfos == null) {
				locationSelectColumnInfos = new HashMap<String, SelectColumnInfo>();
			}
			// Only the first info of the set is indexed, keyed by its destination alias; a later
			// info with the same alias replaces it.
			SelectColumnInfo columnInfo = columninfos.iterator().next();
			locationSelectColumnInfos.put(columnInfo.getDestinationAlias(), columnInfo);
		}
	}
	
	private String createAlias(String nonUniqueAliasBase)
	{
		// For unique ID 7 and base "Order", this builds "a7Order", which is then passed through
		// the mapper's database naming.
		StringBuilder uid = new StringBuilder("a").append(queryMapperStore.getNewUniqueId()).append(nonUniqueAliasBase);
		return queryMapperStore.getMapper().getDatabaseName(uid.toString());
	}

	/**
	 * Returns new join clause containing all join elements 
	 */
	public JoinClause getJoinClause()
	{
		// Returns null when no join element was added.
		return newJoinClause;
	}
}
