/*
 * Describes one from location of a query and derives its meta object, table name and the name used
 * to qualify its columns, each computed on first use and then cached. The meta object comes from
 * the from location's last element, the table name from the mapper, and the qualifying name is
 * either the location's alias or that table name. Column locations such as the id or the
 * submetaobjectname column are built from these names and tagged with primary-key, foreign-key and
 * access settings.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.IDomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;

public class MetaObjectInfo
{
	private FromClauseElement fromClauseElement;
	private IMetaObject metaObject;
	private String tableName;
	private FromLocation fromLocation;
	private String mappedObjectName;
	private final Mapper mapper;
	private final IDomainModelUtil domainModelUtil;
	private final ICore core;
	private boolean isUsedForAttributes;
	/**
	 * Stays false unless the first constructor sets it, so objects from the other constructors
	 * always count as original-query locations.
	 */
	private boolean isAddedLater;
	
	public MetaObjectInfo( ICore core, IDomainModelUtil domainModelUtil, Mapper mapper, FromLocation fromLocation, boolean isAddedLater )
	{
		this.core = core;
		this.domainModelUtil = domainModelUtil;
		this.mapper = mapper;
		this.fromClauseElement = fromLocation;
		this.fromLocation = fromLocation;
		this.isAddedLater = isAddedLater;
	}
	
	/**
	 * Only the clause element is stored; the from location is derived on the first getFromLocation
	 * call, and only when the element is a FromLocation.
	 */
	public MetaObjectInfo( ICore core, IDomainModelUtil domainModelUtil, Mapper mapper, FromClauseElement fromClauseElement )
	{
		this.core = core;
		this.domainModelUtil = domainModelUtil;
		this.mapper = mapper;
		this.fromClauseElement = fromClauseElement;
	}
	
	public MetaObjectInfo( ICore core, IDomainModelUtil domainModelUtil, Mapper mapper, String dottedPath )
	{
		this( core, domainModelUtil, mapper, new FromLocation( dottedPath ) );
	}

	public boolean isFromOriginalQuery()
	{
		return !isAddedLater;
	}
	
	/**
	 * Returns null when the clause element is some other kind of from clause element.
	 */
	public FromLocation getFromLocation()
	{
		if ( fromLocation == null && fromClauseElement instanceof FromLocation )
		{
			fromLocation = (FromLocation) fromClauseElement;
		}
		return fromLocation;
	}

	/**
	 * Needs the meta object, so the first call may throw the same error as getMetaObject.
	 */
	public String getTableName()
	{
		String newTableName = tableName;
		if ( newTableName == null )
		{
			IMetaObject lmetaObject = getMetaObject();
			newTableName = mapper.getTableName( lmetaObject );
			tableName = newTableName;
		}
		return newTableName;
	}
	
	public DsSelectorLocation getIdLocation()
	{
		return getIdLocation( true );
	}
	
	/**
	 * One flag drives both settings: getIdLocation(true) gives a primary key, getIdLocation(false)
	 * a foreign key.
	 */
	public DsSelectorLocation getIdLocation( boolean isPrimaryKey )
	{
		return getIdLocation( isPrimaryKey, !isPrimaryKey );
	}
	
	public DsSelectorLocation getIdLocation( boolean isPrimaryKey, boolean isForeignKey )
	{
		DsSelectorLocation selectorLocation = getLocation( ConnectionBusConstants.ID, true, isPrimaryKey );
		if(isForeignKey){
			selectorLocation.setForeignKey(true);
		}
		selectorLocation.setPrimitiveType( ConnectionBusConstants.ID_TYPE );
		selectorLocation.setAccessToAll();
		return selectorLocation;
	}
	
	public DsSelectorLocation getSubmetaobjectNameLocation()
	{
		// The column name carries no table prefix and the location is not marked as a primary key.
		return getLocationForMappedName( "submetaobjectname", mapper.getMappedSubMetaObjectNameColumnName(), false,  false);
	}

	public DsSelectorLocation getLocation( String attributeName, boolean isColumnNameIncludingTable, boolean isPrimaryKey )
	{
		String mappedName = mapper.getColumnName( getMetaObject().getModelGUID(), getMetaObject().getName(), attributeName );
		return getLocationForMappedName( attributeName, mappedName, isColumnNameIncludingTable, isPrimaryKey );
	}
	
	/**
	 * Location text and column name are built from different names. For mapped object name A,
	 * mapped column c, table T and attribute x, the location reads A.c and its column name is T.x,
	 * or just x when the table is not included.
	 */
	private DsSelectorLocation getLocationForMappedName( String notMappedName, String mappedName, boolean isColumnNameIncludingTable, boolean isPrimaryKey )
	{
		// This does not always match the actual mapped name, e.g. for ID, which maps onto a column name different from 'ID'.
		// Use the unmapped one instead.
		String unmappedName = notMappedName;

		DsSelectorLocation location = new DsSelectorLocation( getMappedObjectName() + '.' + mappedName );
		StringBuilder columnName = new StringBuilder();
		if ( isColumnNameIncludingTable )
		{
			columnName.append( getTableName() ).append( '.' );
		}
		columnName.append( unmappedName );
		
		location.setColumnName( columnName.toString() );
		location.setPrimaryKey(isPrimaryKey);
		location.setMetaObjectName(getMetaObject().getName());
		return location;
	}

	public IMetaObject getMetaObject()
	{
		IMetaObject newMetaObject = this.metaObject;
		if ( newMetaObject == null )
		{
			// The meta object name is the path's last element, so a/r/B resolves B.
			String currentMetaObjectName = getFromLocation().getLastElement();
			try
			{
				newMetaObject = domainModelUtil.getPersistableMetaObject( currentMetaObjectName );
			}
			catch ( CoreRuntimeException e )
			{
				StringBuilder errorMessageBuilder = new StringBuilder();
				errorMessageBuilder.append( e.getMessage() );
				
				FromLocation fromLocation = getFromLocation();
				// For multi-element paths the error appends the whole path joined by " / " so the
				// failing element can be traced; a single name keeps only the core message.
				if ( fromLocation.size() > 1 )
				{
					errorMessageBuilder.append( ". The meta object is based on the last part of the following path: '" );
					boolean isFirstPart = true;
					for ( String object : fromLocation )
					{
						if ( isFirstPart )
						{
							isFirstPart = false;
						}
						else
						{
							errorMessageBuilder.append( " / " );
						}
						errorMessageBuilder.append( object );
					}
					errorMessageBuilder.append( '\'' );
				}
				
				throw new ConnectionBusRuntimeException( errorMessageBuilder.toString(), e );
			}
			
			metaObject = newMetaObject;
		}
		return newMetaObject;
	}

	public String getMappedObjectName()
	{
		String newMappedObjectName = mappedObjectName;
		if ( newMappedObjectName == null )
		{
			FromLocation fromLocation = getFromLocation();
			// The alias is used when the location's unique name differs from its last element;
			// otherwise the table name is used.
			if ( mustUseAlias( fromLocation ) )
			{
				newMappedObjectName = fromLocation.getAlias();
			}
			else
			{
				newMappedObjectName = getTableName();
			}
			mappedObjectName = newMappedObjectName;
		}
		return newMappedObjectName;
	}

	public static boolean mustUseAlias( Location location )
	{
		String lastElement = location.getLastElement();
		return !( location.getUniqueName().equals( lastElement ) );
	}

	public FromClauseElement getFromClauseElement()
	{
		return fromClauseElement;
	}

	/**
	 * Replacing the clause element does not reset the cached from location, meta object, table
	 * name or mapped name.
	 */
	public void setFromClauseElement( FromClauseElement fromClauseElement )
	{
		this.fromClauseElement = fromClauseElement;
	}

	public boolean isUsedForAttributes()
	{
		return isUsedForAttributes;
	}

	public void setUsedForAttributes()
	{
		this.isUsedForAttributes = true;
	}
}
