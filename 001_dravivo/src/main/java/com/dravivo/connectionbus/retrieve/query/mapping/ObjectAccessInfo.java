package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Contains information about the object access conditions that should be added to a query mapped.
 */
public class ObjectAccessInfo
{
	private boolean doNotRestrictResultsBySecurity;
	private boolean mustHaveAccess;
	private List<WhereClauseItem> orWhereClauseItems;
	/**
	 * Starts at 0 and counts type-only checks; the first full or-item sets it to -1, and it then
	 * stays -1 because addOnlyTypeCheck only increments values other than -1.
	 */
	private int countOfOnlyTypeChecks;
	private final List<ObjectAccessTerm> objectAccessTerms;
	private Set<UUID> metaobjectAccessIds = new HashSet<UUID>();

	public ObjectAccessInfo(boolean doNotRestrictResultsBySecurity)
	{
		// With security not restricting results, access counts as granted and the add methods
		// store no where items, so hasWhereClause stays false.
		if (doNotRestrictResultsBySecurity)
		{
			this.doNotRestrictResultsBySecurity = true;
			this.mustHaveAccess = true;
		}
		this.objectAccessTerms = new ArrayList<ObjectAccessTerm>();
	}

	/**
	 * Returns true when the query is guaranteed to have access to at least the first meta object in the story.
	 * 
	 * @return true when the query is guaranteed to have access to at least the first meta object in the story, otherwise false
	 */
	public final boolean hasAccess()
	{
		// Having at least one stored or-item also counts as access, even when mustHaveAccess is
		// false.
		return this.mustHaveAccess || this.orWhereClauseItems != null;
	}

	public final void setMustHaveAccess(boolean mustHaveAccess)
	{
		this.mustHaveAccess = mustHaveAccess;
	}

	/**
	 * Returns true when at least one where clause item has been added.
	 * 
	 * @return true when at least one where clause item has been added, false otherwise
	 */
	public final boolean hasWhereClause()
	{
		return this.orWhereClauseItems != null;
	}

	/**
	 * Creates the complete where clause to be added to the query.
	 * 
	 * @return the complete where clause to be added to the query, null when no where clause should be added
	 */
	public final WhereClause createWhereClause()
	{
		// A null list means nothing was added, or the items were removed; callers get null rather
		// than an empty AND clause.
		if (this.orWhereClauseItems == null)
			return null;

		WhereClause andWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
		if (this.orWhereClauseItems != null && this.orWhereClauseItems.size() > 0)
		{
			// One item goes straight into the AND clause; several are grouped, so items a and b
			// give AND(OR(a, b)).
			if (this.orWhereClauseItems.size() == 1)
			{
				andWhereClause.addItem(this.orWhereClauseItems.get(0));
			}
			else
			{
				WhereClause orWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
				for (WhereClauseItem orItem : this.orWhereClauseItems)
				{
					orWhereClause.addItem(orItem);
				}
				andWhereClause.addItem(orWhereClause);
			}
		}
		return andWhereClause;
	}

	/**
	 * Records ids without adding a where item; being a set, a repeated id is kept once.
	 */
	public final void addMetaobjectAccessList(List<IMetaObjectAccess> metaobjectAccessList)
	{
		if (metaobjectAccessList != null)
		{
			for (IMetaObjectAccess metaobjectAccess : metaobjectAccessList)
				this.metaobjectAccessIds.add(metaobjectAccess.getId());
		}
	}

	public final void addOrWhereClauseItem(List<IMetaObjectAccess> metaobjectAccessList, WhereClauseItem orWhereClauseItem)
	{
		// Set before the early return, so a full condition disables type-only counting even when
		// results are not restricted.
		this.countOfOnlyTypeChecks = -1;
		if (this.doNotRestrictResultsBySecurity)
			return;

		if (this.orWhereClauseItems == null)
			this.orWhereClauseItems = new ArrayList<WhereClauseItem>();
		this.orWhereClauseItems.add(orWhereClauseItem);
		if (metaobjectAccessList != null)
		{
			for (IMetaObjectAccess metaobjectAccess : metaobjectAccessList)
				this.metaobjectAccessIds.add(metaobjectAccess.getId());
		}
	}

	public final void addOnlyTypeCheck(List<IMetaObjectAccess> metaobjectAccessList, WhereClauseItem orWhereClauseItem)
	{
		// Counts even when results are not restricted, but only while no full or-item has been
		// added.
		if (this.countOfOnlyTypeChecks != -1)
			this.countOfOnlyTypeChecks++;
		if (this.doNotRestrictResultsBySecurity)
			return;

		if (this.orWhereClauseItems == null)
			this.orWhereClauseItems = new ArrayList<WhereClauseItem>();
		this.orWhereClauseItems.add(orWhereClauseItem);
		if (metaobjectAccessList != null)
		{
			for (IMetaObjectAccess metaobjectAccess : metaobjectAccessList)
				this.metaobjectAccessIds.add(metaobjectAccess.getId());
		}
	}

	/**
	 * After calling this method, hasWhereClause always returns false
	 */
	public final void removeOrWhereClauseItems()
	{
		// The collected access ids and the type-check count are left as they are.
		this.orWhereClauseItems = null;
	}

	/**
	 * When greater than -1, then it represents the amount of entities restricted in from clause that only require an objecttype check. and no further conditions. These are counted, because when a query
	 * doesn't restrict that type, then the objecttype can be excluded.
	 * 
	 * @return the count of only type checks, or -1
	 */
	public int getCountOfOnlyTypeChecks()
	{
		return this.countOfOnlyTypeChecks;
	}

	public void addObjectAccessTerm(ObjectAccessTerm objectAccessTerm)
	{
		this.objectAccessTerms.add(objectAccessTerm);
	}

	public List<ObjectAccessTerm> getObjectAccessTerms()
	{
		// Returns the live list, so changes by the caller affect this info.
		return this.objectAccessTerms;
	}

	/**
	 * Returns the id's of metaobjects that were used to evaluate access
	 * 
	 * @return set of used metaobjects from the query
	 */
	public final Set<UUID> getMetaobjectAccessIds()
	{
		return this.metaobjectAccessIds;
	}

}
