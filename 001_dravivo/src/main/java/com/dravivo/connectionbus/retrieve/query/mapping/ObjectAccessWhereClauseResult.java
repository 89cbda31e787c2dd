package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.Set;
import java.util.UUID;

/**
 * Holds information about the result of building the object access where clause. This contains the complete where clause that needs to be added to the query and the metaobject access ids that were used
 * to build this clause.
 */
public class ObjectAccessWhereClauseResult
{

	private WhereClauseItem whereClauseItem;
	/**
	 * One id set per access group; stored as given, without copying.
	 */
	private Set<Set<UUID>> metaObjectAccessIds;

	/**
	 * Initializes an object access where clause result.
	 * 
	 * @param metaObjectAccessIds
	 *            the metaobjectaccess ids
	 * @param whereClauseItem
	 *            the where clause item to add
	 */
	public ObjectAccessWhereClauseResult(Set<Set<UUID>> metaObjectAccessIds, WhereClauseItem whereClauseItem)
	{
		// Neither argument is checked, so either may be null.
		this.metaObjectAccessIds = metaObjectAccessIds;
		this.whereClauseItem = whereClauseItem;
	}

	/**
	 * Returns the where clause item that needs to be added to the query.
	 * 
	 * @return the whereClauseItem The where clause item
	 */
	public final WhereClauseItem getWhereClauseItem()
	{
		return this.whereClauseItem;
	}

	/**
	 * @return the metaObjectAccessIds
	 */
	public final Set<Set<UUID>> getMetaObjectAccessIds()
	{
		return this.metaObjectAccessIds;
	}

}
