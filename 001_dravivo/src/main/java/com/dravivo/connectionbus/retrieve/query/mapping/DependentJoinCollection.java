/*
 * Tracks joins that other joins or columns depend on. createMappedJoin builds an inner join from
 * an object to its column's parent, or reuses one it made before, and stores it through
 * addDependentJoinElement. Each stored join is indexed by its unique child name, which blocks
 * duplicates, and grouped under its parent name. getAndRemoveDependentJoinElements hands out a
 * parent's group once. doesLastJoinAlreadyExist reports whether the most recent createMappedJoin
 * call reused an existing join.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.MultiValueMap;

import java.util.Collection;
import java.util.HashMap;

/***
 * Collects joins that are required by other joins.
 */
public class DependentJoinCollection
{
	private IQueryMapperStore queryMapperStore;
	private Mapper mapper;
	/**
	 * Maps each parent name to the joins recorded under it; its entries are removed as they are
	 * handed out.
	 */
	private MultiValueMap<String, JoinClauseElement> newDependentJoinElements;
	/**
	 * Maps each child unique name to its join, for duplicate checks and reuse. Entries are never
	 * removed, and both maps stay null until the first add.
	 */
	private HashMap<String, JoinClauseElement> newDependentJoinElementNames;
	/**
	 * This flag reflects only the most recent createMappedJoin call and is false before the first
	 * one.
	 */
	private boolean lastJoinAlreadyExist;

	public DependentJoinCollection(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.mapper = queryMapperStore.getMapper();
	}

	/**** support methods for dependent joins (joins needed for joins) ****/
	public void addDependentJoinElement(String parent, JoinClauseElement element)
	{
		addDependentJoinElement(parent, element.getFromLocation().getUniqueName(), element);
	}

	public void addDependentJoinElement(String parent, String child, JoinClauseElement element)
	{
		// Both maps are created together on the first add. After that, a child name already
		// present is ignored, so the first join is kept and is never grouped under a second
		// parent.
		if (newDependentJoinElementNames == null)
		{
			newDependentJoinElements = new MultiValueMap<>();
			newDependentJoinElementNames = new HashMap<>();
		} else if (newDependentJoinElementNames.containsKey(child))
		{
			return; // join already in collection
		}

		newDependentJoinElementNames.put(child, element);
		newDependentJoinElements.put(parent, element);
	}


	@SuppressWarnings("unchecked")
	public Collection<JoinClauseElement> getAndRemoveDependentJoinElements(String objectName)
	{
		// When nothing was ever added, this returns null.
		Collection<JoinClauseElement> joinClauseElements = null;
		if (newDependentJoinElements != null)
		{
			joinClauseElements = newDependentJoinElements.getCollection(objectName);
			// Removing the entry means the same joins are not handed out twice; they stay in the
			// name map, so createMappedJoin still reuses them.
			newDependentJoinElements.remove(objectName);
		}
		return joinClauseElements;
	}


	public JoinClauseElement createMappedJoin(IMetaObject metaObject, IMetaObject metaColumnParent, String parentTableName)
	{
		JoinClauseElement dependentJoinClauseElement;
		String mappedParentName = mapper.getTableName(metaColumnParent);

		// For example, parent table name "o1" and mapped parent "person" give the key
		// "o1__person".
		String uniqueJoinName = parentTableName + "__" + mappedParentName;
		dependentJoinClauseElement = newDependentJoinElementNames != null ? newDependentJoinElementNames.get(uniqueJoinName) : null;
		if (dependentJoinClauseElement == null)
		{
			lastJoinAlreadyExist = false;
			// The new join's alias is "dj" followed by a new unique id and the parent's meta name,
			// passed through getDatabaseName.
			String associationMappedName = queryMapperStore.getMapper().getDatabaseName("dj" + queryMapperStore.getNewUniqueId() + metaColumnParent.getName());
			dependentJoinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
			dependentJoinClauseElement.setFromLocation(new FromLocation(mappedParentName, associationMappedName));
			WhereClause dependentWhereClause = new WhereClause();
			dependentJoinClauseElement.setWhereClause(dependentWhereClause);
			WhereTerm dependentWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
			dependentWhereClause.addItem(dependentWhereTerm);
			String mappedIdName = mapper.getColumnName(metaColumnParent.getModelGUID(), metaColumnParent.getName(), ConnectionBusConstants.ID);
			// The condition built below is "<dj alias>.<parent ID column> =
			// <parentTableName>.<object ID column>"; the right side is registered as an ID
			// reference.
			DsSelectorLocation dependentWhereLeftColumn = new DsSelectorLocation(associationMappedName + '.' + mappedIdName);
			String fromLocationJoinName = parentTableName;
			String metaObjectMappedName = mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(), ConnectionBusConstants.ID);
			DsSelectorLocation dependentWhereRightColumn = new DsSelectorLocation(fromLocationJoinName + '.' + metaObjectMappedName);
			queryMapperStore.addIdReference(dependentWhereRightColumn);
			dependentWhereTerm.setLeftElementField(dependentWhereLeftColumn);
			dependentWhereTerm.setRightElementField(dependentWhereRightColumn);
			// The join is grouped under parentTableName and indexed by the "__" key, so the next
			// call with the same pair finds it.
			addDependentJoinElement(fromLocationJoinName, uniqueJoinName, dependentJoinClauseElement);
		} else
		{
			lastJoinAlreadyExist = true;
		}
		return dependentJoinClauseElement;
	}

	/**
	 * This is meaningful only right after createMappedJoin, since each call of that method
	 * overwrites it.
	 */
	public boolean doesLastJoinAlreadyExist()
	{
		return lastJoinAlreadyExist;
	}

}
