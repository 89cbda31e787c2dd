/*
 * Defines the shared state of one query mapping. This covers the source query and its from
 * locations, the core, mapper and domain model helpers, and the collections that mapper classes
 * fill while building the target query. Mappers such as the exists, group-by and join-split
 * mappers take their helpers from the store and write their results back through its add and put
 * methods, so a single store is passed to each mapper of a query.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.connectionbus.IDomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.core.internal.ICore;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IQueryMapperStore
{
	ICore getCore();
	
	IDomainModelUtil getDomainModelUtil();
	
	TokenResolver getTokenResolver();
	
	QueryParser getQueryParser();
	
	QueryMapperRequest getQueryMapperRequest();

	IContext getContext();

	InternalGetRequest getRequest();
	
	Mapper getMapper();
	
	SelectQuery getOriginalQuery();
	
	Map<String, ColumnDefinition> getColumnDefinitionCollection(); 
	
	DependentJoinCollection getDependentJoinCollection();
	
	/**
	 * Keyed by the name a path may use as its first element; the exists mapper looks up a path's
	 * start here and falls back to the main from clause element when the name is absent.
	 */
	Map<String, MetaObjectInfo> getOriginalQueryFromLocations();

	IQueryMapperStore getParentQueryMapperStore();

	/**
	 * Returns the main from clause element.
	 */
	FromClauseElement getMainFromClauseElement();
	
	void putOriginalQueryFromLocation( String tableName, FromLocation fromLocation );
	
	/**
	 * JoinSplitter registers each split join part here under its FromLocation's unique name.
	 */
	void putJoinPartFromLocation( String tableName, FromLocation fromLocation );

	InternalRetrievalSchema getRetrievalSchema();

	void addSelectColumn( SelectColumn selectColumn );
	
	void addSelectColumn(FromLocation fromLocation, IMetaPrimitive primitive, DsSelectorLocation overridenDsLoc);
	
	/**
	 * The group-by mapper calls this once per group column, in the original query's order.
	 */
	void addGroupByColumn( SelectColumn groupByColumn );
	
	SelectColumns getSelectColumns();
	
	SelectColumnsMapper getSelectColumnsMapper();
	
	SelectColumn getSelectColumn( String name );
	
	WhereClauseMapper getWhereClauseMapper();
	
	SelectorLocation getSubmetaobjectNameLocation();
	
	SelectorLocation getSubmetaobjectNameLocation( IMetaObject metaObject, String selectorLocationTableName );
	
	SelectorLocation getSubmetaobjectNameLocation( IMetaObject metaObject, String selectorLocationTableName, IMetaAssociation metaAssociation );
	
	SelectColumnInfo getLocationSelectColumnInfo( String mappedAssociationName);
	
	void mapJoinElement( JoinClauseElement fromLocation );

	void addDependentJoinElements( String aliasOwner );

	boolean isObjectQuery();

	int getNewUniqueId();

	/**
	 * Called with the previous-side column of every join the exists mapper builds.
	 */
	void addIdReference( SelectorLocation idLocation );
	
	Set<UUID> getMainMetaobjectAccessIds();

	MetaObjectInfo getJoinPartFromLocation( String dottedPath );
	
}
