/*
 * Turns an exists-expression path into a correlated SubQuery. The first association's table is
 * selected and filtered against the outer object's id, and every later association or meta object
 * on the path becomes an inner join. The public static entry makes a one-off instance bound to a
 * query mapper store. That instance checks where the path starts and that its remaining length is
 * even, then builds the select, from, where and join parts in that order. A JoinBuilderState
 * carries the previous meta object, association mapper and join column from one path element to
 * the next, so elements must be handled strictly left to right.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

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
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.internal.ICore;

import java.util.Iterator;
import java.util.Map;

/**
 * Each instance serves a single exists location and keeps the store's mapper and core for the
 * helper objects it builds.
 */
public class ExistsLocationMapper
{
	private final Mapper mapper;
	private final IQueryMapperStore queryMapperStore;
	private final ICore core;
	
	private ExistsLocationMapper( IQueryMapperStore queryMapperStore )
	{
		this.queryMapperStore = queryMapperStore;
		mapper = queryMapperStore.getMapper();
		core = queryMapperStore.getCore();
	}
	
	/**
	 * A fresh instance is made per call, so no builder state is shared between exists locations.
	 * The store must already hold the original query's from locations and its main from clause
	 * element.
	 */
	public static SubQuery createExistsLocationSubQuery( IQueryMapperStore queryMapperStore, SelectorLocation existsLocation )
	{
		ExistsLocationMapper existsLocationSubQueryCreator = new ExistsLocationMapper( queryMapperStore );
		return existsLocationSubQueryCreator.createExistsLocationSubQuery( existsLocation );
	}

	/**
	 * Decides where the path starts. If the first element is a from location of the original
	 * query, e.g. X in X/assoc/Obj, that location is the start and the element counts as consumed,
	 * dropping the size from 3 to 2. Otherwise the path is taken to start at the main from
	 * location with an association, so assoc/Obj counts 2.
	 */
	private SubQuery createExistsLocationSubQuery( SelectorLocation existsLocation )
	{
		Map<String, MetaObjectInfo> fromLocationMap = queryMapperStore.getOriginalQueryFromLocations();
		int locationSize = existsLocation.size();
		
		String existsLocationFirstElement = existsLocation.getFirstElement();
		
		MetaObjectInfo metaObjectInfo = fromLocationMap.get( existsLocationFirstElement );
		boolean hasFirstExistsLocationElementProcessed;
		FromLocation fromLocation;
		if ( metaObjectInfo == null )
		{
			// Start with the main from location.
			FromClauseElement mainFromClauseElement = queryMapperStore.getMainFromClauseElement();
			if ( mainFromClauseElement instanceof FromLocation )
			{
				fromLocation = (FromLocation) mainFromClauseElement;
			}
			else
			{
				// The main from clause element must be a from location based on the query validation.
				String errorMessage = "Cannot find from location for given exist location check of '" + existsLocationFirstElement + "'.";
				throw new ConnectionBusRuntimeException( errorMessage );
			}
			
			hasFirstExistsLocationElementProcessed = false;
		}
		else
		{
			// Start with the second.
			metaObjectInfo.setUsedForAttributes();
			fromLocation = metaObjectInfo.getFromLocation();
			if ( fromLocation == null )
			{
				// The from clause element must be a from location based on the query validation.
				String errorMessage = "Cannot find from location for given exist location check of '" + existsLocationFirstElement + "'.";
				throw new ConnectionBusRuntimeException( errorMessage );
			}
			hasFirstExistsLocationElementProcessed = true;
			// The consumed first element no longer counts toward the association/meta object pairs
			// checked below.
			locationSize--;
		}
		
		// What remains must be complete association/meta object pairs: assoc/Obj passes with 2,
		// while X/assoc (1 after the drop) or assoc/Obj/assoc2 (3) is rejected.
		if ( locationSize % 2 != 0 )
		{
			// In case the exists location path does not represent a correct path the exception must be thrown
			String errorMessage = "The exist-expression path is not correct. The path must begin with an association and end with a meta object.";
			throw new ConnectionBusRuntimeException(errorMessage);
		}
		
		SelectQuery existsQuery = createExistsQuery( existsLocation, hasFirstExistsLocationElementProcessed, fromLocation );
		SubQuery subQuery = new SubQuery( existsQuery );
		return subQuery;
	}

	/**
	 * Builds the subquery body. It selects the first association table's parent column from that
	 * table and keeps only rows whose parent column equals the outer object's id. It then joins
	 * the rest of the path onto the association's child column.
	 */
	private SelectQuery createExistsQuery( SelectorLocation existsLocation, boolean hasFirstExistsLocationElementProcessed, FromLocation fromLocation )
	{
		SelectQuery existsQuery = new SelectQuery();
		
		Iterator<String> iterator = existsLocation.iterator();
		if ( hasFirstExistsLocationElementProcessed )
		{
			// Skips the element the caller already resolved to a from location, so the next
			// element is always the first association.
			iterator.next();
		}
		
		// Add select columns.
		String associationName = iterator.next();
		// The start object's meta object is resolved from the from location's last element; it is
		// the parent side of the first association.
		MetaObjectInfo associationMetaObjectInfo = new MetaObjectInfo( core, queryMapperStore.getDomainModelUtil(), mapper, fromLocation );
		IMetaObject parentMetaObject = associationMetaObjectInfo.getMetaObject();
		IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation( parentMetaObject, associationName );
		if ( metaAssociation == null )
		{
			throw new ConnectionBusRuntimeException( "Meta object '" + parentMetaObject.getName() + "' doesn't have the association '" + associationName + "'." );
		}
		AssociationMapper associationMapper = new AssociationMapper( mapper, metaAssociation, parentMetaObject );
		String mappedAssociationName = associationMapper.getTableName();
		// This location holds the association table's parent column and serves both as the
		// selected column and as the left side of the correlation term.
		SelectorLocation childSelectorLocation = new SelectorLocation( mappedAssociationName + "." + associationMapper.getParentColumnName() );
		SelectColumnInfo selectorLocationSelectColumnInfo = new SelectColumnInfo(metaAssociation.getParent(), metaAssociation);
		// Gives the subquery's selected column the same association-based security columns as
		// other query parts.
		childSelectorLocation.setSecurityColumnNames( selectorLocationSelectColumnInfo );
		SelectColumns selectColumns = new SelectColumns( childSelectorLocation );
		existsQuery.setSelectColumns( selectColumns );

		// The association table is the from location.
		FromLocation associationFromLocation = new FromLocation( mappedAssociationName );
		FromClause fromClause = new FromClause( associationFromLocation );
		existsQuery.setFrom( fromClause );
		
		// Add where clause to limit the results.
		WhereClause whereClause = new WhereClause();
		WhereTerm whereTerm = new WhereTerm( WhereTerm.WhereTermOperatorType.EQUAL );
		whereTerm.setLeftElementField( childSelectorLocation );
		// Correlates with the outer query: the right side is the outer object's primary-key id
		// location.
		whereTerm.setRightElementField( associationMetaObjectInfo.getIdLocation() );
		whereClause.addItem( whereTerm );
		existsQuery.setWhere( whereClause );
		
		// This location holds the association table's child column; the next path element, a meta
		// object, joins against it.
		SelectorLocation parentSelectorLocation = new SelectorLocation( mappedAssociationName + "." + associationMapper.getChildColumnName() );

		@SuppressWarnings( "synthetic-access" )
		JoinBuilderState joinBuilderState = new JoinBuilderState();
		joinBuilderState.setPreviousMetaObject( parentMetaObject );
		joinBuilderState.setPreviousAssociationMapper( associationMapper );
		joinBuilderState.setSelectorLocationFromPreviousTable( parentSelectorLocation );
		
		// The iterator now stands just after the first association, so the remaining elements
		// start with a meta object.
		JoinClause joinClause = createJoinClause( iterator, joinBuilderState );
		existsQuery.setJoin( joinClause );
		return existsQuery;
	}
	
	/**
	 * Alternates element kinds by toggling a flag that starts true, so the first remaining element
	 * is handled as a meta object, the second as an association, and so on. For example,
	 * Obj/assoc2/Obj2 is read as meta object, association, meta object. Elements that return null
	 * add no join but still update the builder state.
	 */
	private JoinClause createJoinClause( Iterator<String> iterator, JoinBuilderState joinBuilderState )
	{
		JoinClause joinClause = new JoinClause();
		boolean isAssociationReference = true;
		while ( iterator.hasNext() )
		{
			isAssociationReference = !isAssociationReference;
			String iteratorValue = iterator.next();
			JoinClauseElement joinClauseElement = createJoinClauseElement( iteratorValue, joinBuilderState, isAssociationReference );
			
			if ( joinClauseElement != null )
			{
				// Meta objects that need no extra join give no element.
				joinClause.addElements( joinClauseElement );
			}
		}
		
		return joinClause;
	}

	/**
	 * Handles one path element. An association joins its table on the parent column to the
	 * previous join column and moves the join column to its child column. A meta object must
	 * relate to the last association's child. It is joined on its id only when it has a super
	 * object and is not that child itself.
	 */
	private JoinClauseElement createJoinClauseElement( String iteratorValue, JoinBuilderState joinBuilderState, boolean isAssociationReference )
	{
		// Read before the state is updated below, so the join term links the new table to the
		// previous one rather than to itself.
		SelectorLocation previousSelectorLocation = joinBuilderState.getSelectorLocationFromPreviousTable();
		
		String mappedObjectName;
		SelectorLocation currentSelectorLocation;
		FromLocation fromLocation;
		if ( isAssociationReference )
		{
			IMetaObject previousMetaObject = joinBuilderState.getPreviousMetaObject();

			IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation( previousMetaObject, iteratorValue );
			if ( metaAssociation == null )
			{
				throw new ConnectionBusRuntimeException( "Meta object '" + previousMetaObject.getName() + "' doesn't have the association '" + iteratorValue + "'." );
			}

			AssociationMapper associationMapper = new AssociationMapper( mapper, metaAssociation, previousMetaObject );
			String tableName = associationMapper.getTableName();
			fromLocation = new FromLocation( tableName );
			
			// Current selector location is the parent column; the child column is joined by the next element.
			currentSelectorLocation = new DsSelectorLocation( tableName + '.' + associationMapper.getParentColumnName() );
			joinBuilderState.setSelectorLocationFromPreviousTable( new DsSelectorLocation( tableName + '.' + associationMapper.getChildColumnName() ) );
			joinBuilderState.setPreviousAssociationMapper( associationMapper );
			
			// Security for exists query must be checked as any other part of the query, so let's use the default mechanism
			SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaAssociation.getParent(), metaAssociation);

			// However, there is an exception -- from the database point-of-view, the parent object of this association is the table that joins
			// the meta objects at both ends of the association. Therefore, the domain model is "incorrect" w.r.t.
			// what the database does. Therefore, the association access right, which should be attached to the database table, ends up with the
			// "wrong" object otherwise.
			if (metaAssociation.getParent().equals(joinBuilderState.getPreviousMetaObject()))
			{
				selectColumnInfo.setAssociationParentAlias(mapper.getTableName(joinBuilderState.getPreviousMetaObject()));
			}
			fromLocation.setSecurityColumnNames( selectColumnInfo );
		}
		else
		{
			// The bare element name is treated as a one-element path, so the meta object is looked
			// up by that name.
			MetaObjectInfo metaObjectInfo = new MetaObjectInfo( core, queryMapperStore.getDomainModelUtil(), mapper, iteratorValue );
			IMetaObject metaObject = metaObjectInfo.getMetaObject();
			
			// Set before the checks so that a following association is looked up on this meta
			// object, even when no join is produced.
			joinBuilderState.setPreviousMetaObject( metaObject );
			
			AssociationMapper previousAssociationMapper = joinBuilderState.getPreviousAssociationMapper();
			IMetaObject associationChild = previousAssociationMapper.getChild();
			// Rejects a meta object that isSubClassOf does not relate to the previous
			// association's child type.
			if ( !metaObject.isSubClassOf( associationChild ) )
			{
				throw new ConnectionBusRuntimeException( "Association '" + previousAssociationMapper.getMetaAssociation().getName() + "' has do nothing with the meta object '" + metaObject.getName() + "'." );
			}
			
			// When no join is added, the join column stays the association's child column, which
			// the next association then joins on.
			IMetaObject superObject = metaObject.getSuperObject();
			if ( superObject == null )
			{
				// A meta object without a super object needs no extra join.
				return null;
			}
			
			if ( metaObject.equals( associationChild ) )
			{
				// We can skip this one, because the joined table is the metaobject you need.
				return null;
			}
			
			mappedObjectName = metaObjectInfo.getMappedObjectName();
			fromLocation = new FromLocation( mappedObjectName );
			currentSelectorLocation = metaObjectInfo.getIdLocation();
			
			// From here on, later elements join on this object's id instead of the association
			// column.
			joinBuilderState.setSelectorLocationFromPreviousTable( currentSelectorLocation );
		}
		
		JoinClauseElement joinClauseElement = createJoinClauseElement( fromLocation, currentSelectorLocation, previousSelectorLocation );
		return joinClauseElement;
	}

	/**
	 * Builds an inner join of fromLocation on current = previous and registers the previous column
	 * as an id reference in the store. Every join of the exists path is made here, so all are
	 * inner and a broken link drops the row from the subquery.
	 */
	private JoinClauseElement createJoinClauseElement( FromLocation fromLocation, SelectorLocation currentSelectorLocation, SelectorLocation previousSelectorLocation )
	{
		JoinClauseElement joinClauseElement = new JoinClauseElement( JoinOperator.JoinOperatorType.INNER );
		joinClauseElement.setFromLocation( fromLocation );
		WhereClause whereClause = new WhereClause();
		WhereTerm term = new WhereTerm( WhereTerm.WhereTermOperatorType.EQUAL );
		term.setLeftElementField( currentSelectorLocation );
		term.setRightElementField( previousSelectorLocation );
		
		queryMapperStore.addIdReference( previousSelectorLocation );
		
		whereClause.addItem( term );
		joinClauseElement.setWhereClause( whereClause );
		return joinClauseElement;
	}
	
	/**
	 * Mutable state passed along one exists path. It holds the last meta object for association
	 * lookups, the last association mapper for the child-type check and the column the next table
	 * must join to.
	 */
	class JoinBuilderState
	{
		private IMetaObject previousMetaObject;
		private AssociationMapper previousAssociationMapper;
		private SelectorLocation selectorLocationFromPreviousTable;

		public JoinBuilderState()
		{
		}

		public IMetaObject getPreviousMetaObject()
		{
			return previousMetaObject;
		}

		public void setPreviousMetaObject( IMetaObject previousMetaObject )
		{
			this.previousMetaObject = previousMetaObject;
		}

		public AssociationMapper getPreviousAssociationMapper()
		{
			return previousAssociationMapper;
		}

		public void setPreviousAssociationMapper( AssociationMapper previousAssociationMapper )
		{
			this.previousAssociationMapper = previousAssociationMapper;
		}

		public SelectorLocation getSelectorLocationFromPreviousTable()
		{
			return selectorLocationFromPreviousTable;
		}

		public void setSelectorLocationFromPreviousTable( SelectorLocation selectorLocationFromPreviousTable )
		{
			this.selectorLocationFromPreviousTable = selectorLocationFromPreviousTable;
		}
	}
}
