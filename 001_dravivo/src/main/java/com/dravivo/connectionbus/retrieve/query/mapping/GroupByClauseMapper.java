/*
 * Maps the original query's group-by columns into the query mapper store and can wrap select
 * columns in access checks. map() runs through a throwaway instance: unaliased selector locations
 * are resolved to mapped locations using left outer joins, aliased ones are kept as given, and any
 * other column goes through the store's where-clause mapper. The static handleSecurity pass
 * rewrites a column list in place. It replaces each column that has access conditions with a CASE
 * that yields the column only when the checks hold and null otherwise.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

public class GroupByClauseMapper
{
	private Mapper mapper;
	private IQueryMapperStore queryMapperStore;
	
	private GroupByClauseMapper( IQueryMapperStore queryMapperStore )
	{
		this.queryMapperStore = queryMapperStore;
		mapper = queryMapperStore.getMapper();
	}
	
	public static void map( IQueryMapperStore queryMapperStore )
	{
		GroupByClauseMapper groupByClauseMapper = new GroupByClauseMapper( queryMapperStore );
		groupByClauseMapper.map();
	}

	/**
	 * Adds nothing when the original query has no group-by list; mapped columns are added in the
	 * original order.
	 */
	private void map()
	{
		SelectColumns groupByColumns = queryMapperStore.getOriginalQuery().getGroupColumns();
		if ( groupByColumns != null )
		{
			for ( SelectColumn selectColumn : groupByColumns )
			{
				SelectColumn mappedSelectColumn = selectColumn;
				if ( selectColumn instanceof SelectorLocation )
				{
					SelectorLocation selectorLocation = (SelectorLocation) selectColumn;
					// An aliased location is added as it stands. Unaliased paths are resolved with
					// left outer joins, so rows whose linked objects are missing are kept in the
					// grouping.
					if( selectorLocation.getAlias() == null ) 
					{
						mappedSelectColumn = QueryColumnItemHandler.handleQueryWhereTermLocation(getQueryMapperStore(), selectorLocation, JoinOperator.JoinOperatorType.LEFT_OUTER).getLocation();
					}
				}
				else
				{
					// Non-location columns, such as expressions, go through the where-clause
					// mapper's select-column handling.
					mappedSelectColumn = queryMapperStore.getWhereClauseMapper().handleSelectColumn( null, selectColumn, false );
				}
				
				queryMapperStore.addGroupByColumn( mappedSelectColumn );
			}
		}
	}

	public final Mapper getMapper()
	{
		return mapper;
	}

	public final IQueryMapperStore getQueryMapperStore()
	{
		return queryMapperStore;
	}
	
	/**
	 * Replaces entries through ListIterator.set, so the list's size and order stay the same and
	 * columns without access conditions are left untouched.
	 */
	public static void handleSecurity( IQueryMapperStore mapperStore, SelectColumns selectColumns, Set<UUID> specialAccessIds )
	{
		for ( ListIterator<SelectColumn> iterator = selectColumns.listIterator(); iterator.hasNext(); )
		{
			SelectColumn selectColumn = iterator.next();
			SelectColumn wrappedSelectColumn = handleSecurity( mapperStore, selectColumn, specialAccessIds );
			if ( wrappedSelectColumn != null )
			{
				iterator.set( wrappedSelectColumn );
			}
		}
	}
	
	/**
	 * Returns null when there is nothing to check, which the caller reads as keeping the column.
	 * Otherwise it returns CASE WHEN checks THEN column ELSE NULL, so a row the user may not see
	 * contributes null instead of the value.
	 */
	private static SelectColumn handleSecurity( IQueryMapperStore mapperStore, SelectColumn selectColumn, Set<UUID> specialAccessIds )
	{
		CaseExpr wrappedSelectColumn = null;
		
		// Also check the security for the group by clause, else you might group on something are not allowed to see.
		final ObjectAccessHandler oah = new ObjectAccessHandler(mapperStore, false);
		ObjectAccessWhereClauseResult groupByAccess = oah.getObjectAccessInfo( selectColumn , specialAccessIds );
		WhereClauseItem accessChecks = groupByAccess == null ? null : groupByAccess.getWhereClauseItem();
		if( accessChecks != null )
		{
			wrappedSelectColumn = new CaseExpr();
			wrappedSelectColumn.addWhen( accessChecks, selectColumn );
			wrappedSelectColumn.setElseExpr( ValueNull.getInstance() );
		}
		return wrappedSelectColumn;
	}
}
