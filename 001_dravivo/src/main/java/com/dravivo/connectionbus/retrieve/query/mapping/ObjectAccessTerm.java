package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents an object access term, that needs to be added in the where clause of the mapped query.
 */
public class ObjectAccessTerm
{

	private final IMetaObject metaobject;
	private final boolean mustCheckObjectType;
	/**
	 * Insertion order is kept, so where terms come back in the order they were added; adding the
	 * same access again replaces its term but keeps its first position.
	 */
	private final Map<IMetaObjectAccess, WhereClauseItem> metaobjectAccessToWhereTerm;

	public ObjectAccessTerm(IMetaObject metaobject, boolean mustCheckObjectType)
	{
		this.metaobjectAccessToWhereTerm = new LinkedHashMap<IMetaObjectAccess, WhereClauseItem>();
		this.metaobject = metaobject;
		this.mustCheckObjectType = mustCheckObjectType;
	}

	public void addWhereTerm(IMetaObjectAccess metaobjectAccess, WhereClauseItem whereClauseItem)
	{
		this.metaobjectAccessToWhereTerm.put(metaobjectAccess, whereClauseItem);
	}

	/**
	 * Returns the where term belonging to the corresponding metaobjectaccess
	 * 
	 * @param metaobjectAccess
	 *            object access to find where term for
	 * @return where clause item
	 */
	public WhereClauseItem getWhereTerm(IMetaObjectAccess metaobjectAccess)
	{
		return this.metaobjectAccessToWhereTerm.get(metaobjectAccess);
	}

	/**
	 * Returns the set of all metaobjectaccesses that are evaluated through this objectaccess term
	 * 
	 * @return metaobjectaccess
	 */
	public Set<IMetaObjectAccess> getMetaobjectAccessList()
	{
		// A live view of the map's keys; removing from it removes the entry.
		return this.metaobjectAccessToWhereTerm.keySet();
	}

	/**
	 * Returns a collection of all where terms
	 * 
	 * @return where terms
	 */
	public Collection<WhereClauseItem> getWhereTerms()
	{
		return this.metaobjectAccessToWhereTerm.values();
	}

	/**
	 * Returns all unique where terms
	 * 
	 * @return where terms, skipping those whose access shares the same XPath constraint with an earlier one
	 */
	public Collection<WhereClauseItem> getUniqueWhereTerms()
	{
		// The first access wins and marks its own id plus the ids sharing its XPath constraint.
		// Example: A (same constraint as C), B, C gives the terms of A and B.
		Set<UUID> duplicateIds = new HashSet<UUID>();
		List<WhereClauseItem> unique = new ArrayList<WhereClauseItem>();
		for (Map.Entry<IMetaObjectAccess, WhereClauseItem> entry : this.metaobjectAccessToWhereTerm.entrySet())
		{
			IMetaObjectAccess metaobjectAccess = entry.getKey();
			// Later entries are only skipped when an earlier entry marked their id; the check does
			// not look the other way.
			if (!duplicateIds.contains(metaobjectAccess.getId()))
			{
				duplicateIds.add(metaobjectAccess.getId());
				duplicateIds.addAll(metaobjectAccess.getIdsOfSameXPathConstraints());
				unique.add(entry.getValue());
			}
		}
		return unique;
	}

	/**
	 * Returns the metaobject of which it evaluates the existence of an access record.
	 * 
	 * @return the metaobject of which it evaluates the existence of an access record
	 */
	public IMetaObject getMetaobject()
	{
		return this.metaobject;
	}

	/**
	 * Returns a boolean indicating whether the object's type needs a where clause
	 * 
	 * @return mustCheckObjectType
	 */
	public boolean mustCheckObjectType()
	{
		return this.mustCheckObjectType;
	}

}
