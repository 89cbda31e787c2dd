/*
 * Turns the select columns of a parsed object query into mapped select columns and hands them to
 * the query mapper store. handleColumn dispatches each column by its runtime type. Location paths
 * are resolved against the query's from locations (and those of parent stores), values go through
 * token resolution and parameter binding, and nested expressions are resolved recursively. The
 * lowLevelCall flag separates the two kinds of call: nested parts are only resolved and returned,
 * while the outermost column is also added to the store. A '*' selection expands into the id, the
 * sub meta object name, declared and inherited primitives, and owner/changedBy columns, or into
 * the columns named by the retrieval schema. Many handlers rewrite the given expression objects in
 * place rather than building new ones.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class SelectColumnsMapper
{
	/**
	 * Supplies the original query, its from locations, the retrieval schema, the request and the
	 * dependent joins, and collects every select column this class produces.
	 */
	private final IQueryMapperStore queryMapperStore;
	
	/**
	 * Taken from the store once at construction; translates meta object and primitive names into
	 * table, column and sequence names.
	 */
	private final Mapper mapper;
	
	////////////////////////////////////////////////////////////////////////////
	
	public SelectColumnsMapper(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.mapper           = queryMapperStore.getMapper();
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public void mapSelectColumns()
	{
		// Each top-level column adds its own results to the store, so the store's order follows
		// the query's order, with a '*' expanding in place.
		for (SelectColumn selectColumn : queryMapperStore.getOriginalQuery().getSelectColumns())
		{
			handleColumn(selectColumn, false);
		}
	}
	
	/**
	 * For the outer select of a query over a sub query, only a bare '*' location is accepted. It
	 * becomes a single location on its unique name and is not expanded into attributes. Any other
	 * column throws.
	 */
	public void mapSubQuerySelectColumns()
	{
		for (SelectColumn selectColumn : queryMapperStore.getOriginalQuery().getSelectColumns())
		{
			if (selectColumn instanceof SelectorLocation)
			{
				SelectorLocation selectorLocation = (SelectorLocation) selectColumn;
				if ("*".equals(selectorLocation.getName()))
				{
					DsSelectorLocation subqueryLocation = new DsSelectorLocation(selectorLocation.getUniqueName());
					addSelectColumn(subqueryLocation);
				}
				else
				{
					throw new ConnectionBusRuntimeException("Select columns with a sub query may only contain a * identifier.");
				}
			}
			else
			{
				throw new ConnectionBusRuntimeException("Select columns with a sub query may only contain a * identifier.");
			}
		}
	}

	/**
	 * Public entry that always treats the column as top-level, so the resolved column is added to
	 * the store.
	 */
	public void handleColumn(SelectColumn selectColumn)
	{
		handleColumn(selectColumn, false);
	}
	
	/**
	 * With lowLevelCall true, the resolved column is only returned so the caller can embed it, for
	 * example as a function argument, group member or case branch. With false it is also added to
	 * the store. The result may be a new object (values, most locations) or the same object after
	 * in-place rewriting (groups, functions, case, aggregates, sub queries). It is null for '*'
	 * expansions, which add their columns directly.
	 */
	private SelectColumn handleColumn(SelectColumn selectColumn, boolean lowLevelCall)
	{
		SelectColumn result = null;

		if (selectColumn instanceof SelectorLocation)
		{
			result = handleLocationSelectColumn((SelectorLocation) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof AggregateExpr)
		{
			result = handleAggregateExpr((AggregateExpr) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof Value)
		{
			// Values are added here, unlike the other handlers, which add their own result.
			result = handleValue((Value) selectColumn);
			if (! lowLevelCall)
			{
				addSelectColumn(result);
			}
		}
		else if (selectColumn instanceof SelectColumnGroup)
		{
			result = handleSelectColumnGroup((SelectColumnGroup) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof ExtendedFunction)
		{
			result = handleExtendedFunction((ExtendedFunction) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof CaseExpr)
		{
			result = handleCaseExpr((CaseExpr) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof WhereClauseItem)
		{
			result = handleWhereClauseItem((WhereClauseItem) selectColumn, lowLevelCall);
		}
		else if (selectColumn instanceof SubQuery)
		{
			SelectQuery mainQuery = queryMapperStore.getOriginalQuery();
			SubQuery subQuery = (SubQuery) selectColumn;
			// The sub query is mapped with an empty retrieval schema whose association depth is
			// -1.
			InternalRetrievalSchema internalRetrievalSchemaEmpty = new InternalRetrievalSchema();
			internalRetrievalSchemaEmpty.setAssociationDepth(-1);
			
			SelectQuery selectQuery = subQuery.getQuery();
			// Predefined parameter values are copied down so that parameters inside the sub query
			// resolve to the same values as in the outer query.
			selectQuery.setPreDefinedParameterValues(mainQuery.getPreDefinedParameterValues());
			
			QueryMapperRequest request = new QueryMapperRequest(queryMapperStore, selectQuery);
			request.setRetrievalSchema(internalRetrievalSchemaEmpty);
			request.setResultType(ResultType.RAW);
			// Linking the parent store lets getMetaObjectInfo resolve aliases that belong to the
			// enclosing query.
			request.setParentQueryMapperStore(queryMapperStore);
			request.setMustAddObjectAccessCaseExpressions(false);
			// Both security settings are inherited from the outer request, so the sub query is
			// restricted exactly like its parent.
			request.setDoNotRestrictResultsBySecurity(queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity());
			request.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);				
			
			// The sub query object is kept, and only its inner query is replaced by the mapped
			// one.
			subQuery.setQuery(QueryMapper.getQueryInstances(request).getQuery());		

			result = subQuery;
	
			if (! lowLevelCall)
			{
				addSelectColumn(result);
			}
			
		}
		else
		{
			// A null column yields a message naming "NULL" instead of failing while building the
			// message.
			throw new ConnectionBusRuntimeException(
					"Instances of " + (selectColumn == null ? "NULL" : selectColumn.getClass()) + " ('" + selectColumn + "') aren't supported yet in queries.");
		}

		return result;
	}

	private SelectColumn handleLocationSelectColumn(SelectorLocation selectorLocation, boolean lowLevelCall)
	{
		SelectColumn result = null;
		
		selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
		
		// Path length picks the strategy. One element ("name" or "*") is searched across all from
		// locations. Two elements ("p.name" or "p.*") resolve the first element as a from alias.
		// Three or more go through QueryColumnItemHandler with left outer joins. An empty path is
		// rejected.
		switch (selectorLocation.size())
		{
		case 0:
			throw new ConnectionBusRuntimeException("Select location has no specification.");
		case 1:
			result = handleSingleLocationSelectColumn(selectorLocation, lowLevelCall);
			break;
		case 2:
			result = handleDoubleLocationSelectColumn(selectorLocation, lowLevelCall);
			break;
		default:
			result = handleLongLocationSelectColumn(selectorLocation, lowLevelCall);
			break;
		}
		
		return result;
	}

	/**
	 * For "alias.*" the columns are added directly and null is returned. Only rights gives just
	 * the id, no schema primitives gives every column, and otherwise the schema's columns are
	 * used. For "alias.attr" the id, sub meta object name or a named primitive or association is
	 * resolved and returned.
	 */
	private SelectorLocation handleDoubleLocationSelectColumn(SelectorLocation selectorLocation, boolean lowLevelCall)
	{
		DsSelectorLocation result = null;
		String firstElement = selectorLocation.getFirstElement();
		
		MetaObjectInfo mappedMetaObjectInfo = getMetaObjectInfo(firstElement);
		
		// The alias was not found in this store or in any parent store.
		if (mappedMetaObjectInfo == null)
		{
			throw new ConnectionBusRuntimeException("The attribute '" + selectorLocation.getName() + "' refers to the "
					+ "meta object '" + firstElement + "' which doesn't exist in this query.");
		}
		else
		{
			if (selectorLocation.get(1).equals("*"))
			{
				InternalRetrievalSchema retrievalSchema = queryMapperStore.getRetrievalSchema();
				if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
				{
					addIdSelectColumn(mappedMetaObjectInfo);
				}
				else
				{
					if (retrievalSchema == null || retrievalSchema.getMetaPrimitiveNames().size() == 0)
					{
						addAllSelectColumns(mappedMetaObjectInfo);
					}
					else
					{
						addSchemaColumns(mappedMetaObjectInfo, retrievalSchema);
					}
				}
			}
			else
			{
				String attributeName = selectorLocation.get(1);
				
				if (attributeName.equalsIgnoreCase(ConnectionBusConstants.ID))
				{
					result = mappedMetaObjectInfo.getIdLocation();
					// The alias becomes both the alias and the column name, so the result column
					// is named after it.
					if (selectorLocation.getAlias() != null)
					{
						result.setAlias(selectorLocation.getAlias());
						result.setColumnName(selectorLocation.getAlias());
					}
					
					// At low level the id is recorded as an id reference rather than as a select
					// column.
					if (lowLevelCall)
					{
						queryMapperStore.addIdReference(result);
					}
				}
				else if (attributeName.equalsIgnoreCase("submetaobjectname")
						&& (mappedMetaObjectInfo.getMetaObject().getSubObjects().size() > 0
							|| mappedMetaObjectInfo.getMetaObject().getSuperObject() != null))
				{
					mappedMetaObjectInfo.setUsedForAttributes();
					
					IMetaObject objectToUseForSubmetaobjectname = mappedMetaObjectInfo.getMetaObject();
					// Only a leaf climbs; an object that has sub objects uses its own definition.
					// For example, a leaf C under B under A uses A.
					if (objectToUseForSubmetaobjectname.getSubObjects().size() == 0)
					{
						// Loop to highest meta object so the attribute name is defined on the highest meta object.
						
						while (objectToUseForSubmetaobjectname.getSuperObject() != null)
						{
							objectToUseForSubmetaobjectname = objectToUseForSubmetaobjectname.getSuperObject();		
						}
					}

					MetaColumn submetaobjectNameMetaColumn = new MetaColumn(objectToUseForSubmetaobjectname, attributeName);
					// The meta column is defined on the chosen ancestor, but the location is built
					// for the queried object's from location.
					result = getSelectColumnLocation(
									mappedMetaObjectInfo.getFromLocation(),
									mappedMetaObjectInfo.getMetaObject(),
									submetaobjectNameMetaColumn,
									false);

					result.setPrimitiveType(PrimitiveType.String);
					result.setAccessToAll();
					if (selectorLocation.getAlias() != null)
					{
						result.setAlias(selectorLocation.getAlias());
						result.setColumnName(selectorLocation.getAlias());
					}
				}
				else
				{
					mappedMetaObjectInfo.setUsedForAttributes();
					result = getColumnLocation(mappedMetaObjectInfo, attributeName, selectorLocation);
				}
				
				// The id, sub meta object name and attribute branches all reach this point. A
				// low-level id has already been registered as a reference instead.
				if (! lowLevelCall)
				{
					addSelectColumn(result);
				}
			}
		}
		
		// Clone before setting the operator type so that it applies only to this select column.
		if (result != null && selectorLocation.getOperatorType() != null)
		{
			result = result.clone();
			result.setOperatorType(selectorLocation.getOperatorType());
		}
		
		return result;
	}

	/**
	 * The match is case-insensitive, so "ID" or "id" in the schema counts. If the schema lists the
	 * id, the schema loop adds it later, so the id is not added twice from here.
	 */
	private void addIdColumnIfNotPresent(Collection<String> metaPrimitiveNames, MetaObjectInfo mappedMetaObjectInfo)
	{
		boolean idColumnPresent = metaPrimitiveNames.stream()
		                                            .anyMatch(ConnectionBusConstants.ID::equalsIgnoreCase);
		if (!idColumnPresent)
		{
			addIdSelectColumn(mappedMetaObjectInfo);
		}
	}

	/**
	 * Adds columns in a fixed order. For ENTITY results, the id (when the schema omits it) and the
	 * sub meta object name come first. Then the schema primitives follow in schema order, and then
	 * only the owner and changedBy association schemas. Other association schemas are not selected
	 * here. Unknown names throw.
	 */
	private void addSchemaColumns(MetaObjectInfo mappedMetaObjectInfo, InternalRetrievalSchema retrievalSchema)
	{
		IMetaObject metaObject = mappedMetaObjectInfo.getMetaObject();
		Collection<String> metaPrimitiveNames = retrievalSchema.getMetaPrimitiveNames();

		if (ResultType.ENTITY.equals(queryMapperStore.getRequest().getResultType()))
		{
			addIdColumnIfNotPresent(metaPrimitiveNames, mappedMetaObjectInfo);

			if (metaObject.getSubObjects().size() > 0 )
			{
				mappedMetaObjectInfo.setUsedForAttributes();
				DsSelectorLocation submetaobjectNameLocation = mappedMetaObjectInfo.getSubmetaobjectNameLocation();
				submetaobjectNameLocation.setAccessToAll();
				submetaobjectNameLocation.setPrimitiveType(PrimitiveType.String);
				addSelectColumn(submetaobjectNameLocation);
			}
		}
		
		for (String primitiveName : metaPrimitiveNames)
		{
			// The id is not looked up as a meta primitive; it comes from the object's id location.
			if (ConnectionBusConstants.ID.equalsIgnoreCase(primitiveName))
			{
				addIdSelectColumn(mappedMetaObjectInfo);
			}
			else
			{
				IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(primitiveName);
				if (metaPrimitive == null)
				{
					throw new ConnectionBusRuntimeException(
							"Object '" + metaObject.getName() + "' doesn't contain column '" + primitiveName + "'");
				}
				else
				{
					mappedMetaObjectInfo.setUsedForAttributes();
					FromLocation fromLocation = mappedMetaObjectInfo.getFromLocation();
					DsSelectorLocation location = getSelectColumnLocation(fromLocation, metaObject, metaPrimitive, false);
					// Primitive columns go through the overload that also passes the from location
					// and meta primitive to the store. Association columns use the plain overload.
					addSelectColumn(fromLocation, metaPrimitive, location);
				}
			}
		}
		
		if (retrievalSchema.getMetaAssociationSchemas() != null)
		{
			for (InternalMetaAssociationSchema schema : retrievalSchema.getMetaAssociationSchemas())
			{
				if (isSimpleAssociation(schema.getMetaAssociationName()))
				{
					IMetaAssociation association = metaObject.getMetaAssociationParent(schema.getMetaAssociationName());
						
					if (association == null)
					{
						throw new ConnectionBusRuntimeException("Object '" + metaObject.getName()
								+ "' doesn't contain association '" + schema.getMetaAssociationName() + "'");
					}
					else
					{
						mappedMetaObjectInfo.setUsedForAttributes();
						DsSelectorLocation location = getSelectColumnLocation(
								mappedMetaObjectInfo.getFromLocation(), metaObject, association, false);
	
						addSelectColumn(location);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the only two associations selected as plain id columns.
	 */
	private boolean isSimpleAssociation(String metaAssociationName)
	{
		return   metaAssociationName.equals("System.owner") 
			|| metaAssociationName.equals("System.changedBy");
	}

	/**
	 * Looks the alias up in this store first, then in each parent store going upward, and returns
	 * the first hit. The result is null when no store in the chain knows the alias. This lets a
	 * sub query refer to an alias of its enclosing query.
	 */
	private MetaObjectInfo getMetaObjectInfo(String firstElement)
	{
		IQueryMapperStore lowestCombinedQueryMapperStore;
		
		MetaObjectInfo mappedMetaObjectInfo = (MetaObjectInfo) queryMapperStore.getOriginalQueryFromLocations().get(firstElement);
		
		if (mappedMetaObjectInfo == null)
		{
			lowestCombinedQueryMapperStore =  queryMapperStore;
			
			while (lowestCombinedQueryMapperStore.getParentQueryMapperStore() != null)
			{
				lowestCombinedQueryMapperStore = lowestCombinedQueryMapperStore.getParentQueryMapperStore();
				mappedMetaObjectInfo = (MetaObjectInfo) lowestCombinedQueryMapperStore.getOriginalQueryFromLocations().get(firstElement);
				
				if (mappedMetaObjectInfo != null)
				{
					break;
				}
			}
		}

		return mappedMetaObjectInfo;
	}

	/**
	 * Resolves an attribute on one known object. A primitive is tried first, then a parent
	 * association, so a primitive wins if both share the name. Neither found throws.
	 */
	private DsSelectorLocation getColumnLocation(MetaObjectInfo mappedMetaObjectInfo, String attributeName, SelectorLocation selectorLocation)
	{
		DsSelectorLocation result;

		IMetaObject metaObject = mappedMetaObjectInfo.getMetaObject();
		IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(attributeName);
		IMetaAssociation association = null;
		
		if (metaPrimitive == null)
		{
			association = metaObject.getMetaAssociationParent(attributeName);
			if (association == null)
			{
				throw new ConnectionBusRuntimeException("Object '" + metaObject.getName() + "' doesn't contain column '" + attributeName + "'");
			}
		}
		
		FromLocation fromLocation = mappedMetaObjectInfo.getFromLocation();

		if (metaPrimitive != null)
		{
			result = getSelectColumnLocation(fromLocation, metaObject, metaPrimitive, false);
		}
		else
		{
			result = getSelectColumnLocation(fromLocation, metaObject, association, false);
		}
		
		// The alias sets both alias and column name. A DsSelectorLocation argument then overwrites
		// the column name with its own, even after an alias was applied.
		if (selectorLocation != null)
		{
			if (selectorLocation.getAlias() != null)
			{
				result.setAlias(selectorLocation.getAlias());
				result.setColumnName(selectorLocation.getAlias());
			}
			if (selectorLocation instanceof DsSelectorLocation)
			{
				result.setColumnName(((DsSelectorLocation)selectorLocation).getColumnName());
			}
		}
		return result;
	}

	/**
	 * Resolves an attribute when no alias was given, trying the from locations in the map's
	 * iteration order and stopping at the first that can supply it. The id always matches the
	 * first location. With lowLevelCall false the result is also added to the store. If no
	 * location matches, an exception lists all searched locations.
	 */
	private DsSelectorLocation getColumnLocation(Map<String, MetaObjectInfo> mappedMetaObjectInfos, 
			String attributeName, SelectorLocation selectorLocation, boolean lowLevelCall)
	{
		DsSelectorLocation result = null;
		boolean columnFound = false;

		for (MetaObjectInfo mappedMetaObjectInfo : mappedMetaObjectInfos.values())
		{
			// The id check runs on the first location visited and breaks, so later locations are
			// never consulted for the id.
			if (attributeName.equalsIgnoreCase(ConnectionBusConstants.ID))
			{
				result = mappedMetaObjectInfo.getIdLocation();
				if (selectorLocation != null && selectorLocation.getAlias() != null)
				{
					result.setAlias(selectorLocation.getAlias());
					result.setColumnName(selectorLocation.getAlias());
				}
				
				// As in the aliased case, a top-level id becomes a select column and a low-level
				// id becomes an id reference.
				if (! lowLevelCall)	
				{
					addSelectColumn(result);
				}
				else
				{
					queryMapperStore.addIdReference(result);
				}
				
				columnFound = true;
				break;
			}
			else if (attributeName.equalsIgnoreCase("submetaobjectname")
					&& (mappedMetaObjectInfo.getMetaObject().getSubObjects().size() > 0
							|| mappedMetaObjectInfo.getMetaObject().getSuperObject() != null))
			{
				mappedMetaObjectInfo.setUsedForAttributes();

				IMetaObject objectToUseForSubmetaobjectname = mappedMetaObjectInfo.getMetaObject();
				if (objectToUseForSubmetaobjectname.getSubObjects().size() == 0)
				{
					// Loop to highest meta object so the attribute 
					// name is defined on the highest meta object.
					
					while (objectToUseForSubmetaobjectname.getSuperObject() != null)
					{
						objectToUseForSubmetaobjectname = objectToUseForSubmetaobjectname.getSuperObject();		
					}
				}
				
				MetaColumn submetaobjectNameMetaColumn = new MetaColumn(objectToUseForSubmetaobjectname, attributeName);
				result = getSelectColumnLocation(
						mappedMetaObjectInfo.getFromLocation(), mappedMetaObjectInfo.getMetaObject(), submetaobjectNameMetaColumn, false);

				result.setPrimitiveType(PrimitiveType.String);
				result.setAccessToAll();
				if (selectorLocation != null && selectorLocation.getAlias() != null)
				{
					result.setAlias(selectorLocation.getAlias());
					result.setColumnName(selectorLocation.getAlias());
				}
				
				if (! lowLevelCall)	
				{
					addSelectColumn(result);
				}
				
				columnFound = true;
				break;
			}
			else
			{
				IMetaObject metaObject = mappedMetaObjectInfo.getMetaObject();
				IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(attributeName);
				IMetaAssociation association = null;
				
				if (metaPrimitive == null)
				{
					association = metaObject.getMetaAssociationParent(attributeName);
					if (association == null)
					{
						// This location lacks the attribute, so the next one is tried. When
						// several locations share a name, the first in iteration order wins.
						continue;
					}
				}
				
				mappedMetaObjectInfo.setUsedForAttributes();
				FromLocation fromLocation = mappedMetaObjectInfo.getFromLocation();
				
				if (metaPrimitive != null)
				{
					result = getSelectColumnLocation(fromLocation, metaObject, metaPrimitive, false);
				}
				else
				{
					result = getSelectColumnLocation(fromLocation, metaObject, association, false);
				}
				
				if (selectorLocation != null && selectorLocation.getAlias() != null)
				{
					result.setAlias(selectorLocation.getAlias());
					result.setColumnName(selectorLocation.getAlias());
				}
				
				// A low-level resolution only returns the location and leaves adding it to the
				// caller.
				if (! lowLevelCall)	
				{
					if (metaPrimitive != null)
					{
						addSelectColumn(fromLocation, metaPrimitive, result);
					}
					else
					{
						addSelectColumn(result);
					}
				}
				
				columnFound = true;
				break;
			}
		}

		if (! columnFound)
		{
			StringBuilder exceptionMessage = new StringBuilder();
			
			exceptionMessage.append("No attribute found with name '" + attributeName + "'");
			
			StringBuilder fromLocations = new StringBuilder();
			for (MetaObjectInfo mappedMetaObjectInfo : mappedMetaObjectInfos.values())
			{
				Location location = mappedMetaObjectInfo.getFromLocation();
				
				// Builds ", A, B", then strips the leading separator and wraps it, giving "No
				// attribute found with name 'x' in location(s) [A, B]." With no locations the
				// bracket part is omitted.
				fromLocations.append(", ");
				fromLocations.append(location.getLastElement());
			}
			if (fromLocations.length() > 0)
			{
				fromLocations.delete(0, 2);
				fromLocations.insert(0, " in location(s) [");
				fromLocations.append("]");
				exceptionMessage.append(fromLocations);
			}
			exceptionMessage.append('.');
			throw new ConnectionBusRuntimeException(exceptionMessage.toString());
		}

		return result;
	}

	/**
	 * For a bare '*', every column is added here and null is returned. Otherwise the name is
	 * resolved across all from locations.
	 */
	private SelectorLocation handleSingleLocationSelectColumn(SelectorLocation selectorLocation, boolean lowLevelCall)
	{
		DsSelectorLocation result = null;
		
		Map<String, MetaObjectInfo> mappedMetaObjectInfos = queryMapperStore.getOriginalQueryFromLocations();
		
		if (selectorLocation.getName().equals("*"))
		{
			InternalRetrievalSchema retrievalSchema = queryMapperStore.getRetrievalSchema();
			
			if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
			{
				// Only the first from location in the map's iteration order is used; on an empty
				// map, next() throws NoSuchElementException.
				MetaObjectInfo mappedMetaObjectInfo = mappedMetaObjectInfos.values().iterator().next();
				addIdSelectColumn(mappedMetaObjectInfo);
			}
			else
			{
				if (retrievalSchema == null || retrievalSchema.getMetaPrimitiveNames().size() == 0)
				{
					// Only locations flagged as coming from the original query are expanded; the
					// others contribute nothing to '*'.
					mappedMetaObjectInfos.values()
						.stream().filter(MetaObjectInfo::isFromOriginalQuery)
						.forEach(mappedMetaObjectInfo->{
							addAllSelectColumns(mappedMetaObjectInfo);
					});
				}
				else
				{
					Collection<String> metaPrimitiveNames = retrievalSchema.getMetaPrimitiveNames();
					
					if(ResultType.ENTITY.equals(queryMapperStore.getRequest().getResultType()))
					{
						// The entity id and sub meta object name come from the first from location
						// only. The schema names below are still searched across all locations.
						MetaObjectInfo mappedMetaObjectInfo = mappedMetaObjectInfos.values().iterator().next();
						addIdColumnIfNotPresent(metaPrimitiveNames, mappedMetaObjectInfo);
						
						if (mappedMetaObjectInfo.getMetaObject().getSubObjects().size() > 0)
						{
							DsSelectorLocation submetaobjectNameLocation = mappedMetaObjectInfo.getSubmetaobjectNameLocation();
							submetaobjectNameLocation.setAccessToAll();
							submetaobjectNameLocation.setPrimitiveType(PrimitiveType.String);
							addSelectColumn(submetaobjectNameLocation);
						}
					}
					
					for (String primitiveName : metaPrimitiveNames)
					{
						// The return value is not needed: with lowLevelCall false the call adds
						// the column itself, and it throws if no location has the name.
						getColumnLocation(mappedMetaObjectInfos, primitiveName, null, false);
					}
					
					if (retrievalSchema.getMetaAssociationSchemas() != null)
					{
						for (InternalMetaAssociationSchema schema : retrievalSchema.getMetaAssociationSchemas())
						{
							if(isSimpleAssociation(schema.getMetaAssociationName()))
							{
								getColumnLocation(mappedMetaObjectInfos, schema.getMetaAssociationName() , null, false);
							}
						}
					}
				}
			}
		}
		else
		{
			result = getColumnLocation(mappedMetaObjectInfos, selectorLocation.getName(), selectorLocation, lowLevelCall);
		}

		DsSelectorLocation cloneResult;
		// As in the two-element case, cloning keeps the operator type from being written onto a
		// location that may be shared.
		if (result != null && selectorLocation.getOperatorType() != null)
		{
			cloneResult = result.clone();
			cloneResult.setOperatorType(selectorLocation.getOperatorType());
			result = cloneResult;
		}
		
		return result;
	}

	/**
	 * Paths of three or more elements resolve through associations with left outer joins. A join
	 * that depends on another element is registered with the store that owns the column
	 * definition, which may be a parent store. Without that owner it is registered with this
	 * store.
	 */
	private SelectColumn handleLongLocationSelectColumn(SelectorLocation selectorLocation, boolean lowLevelCall)
	{
		SelectColumn result;
		
		ColumnDefinition columnDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, selectorLocation, JoinOperator.JoinOperatorType.LEFT_OUTER);
		
		if (columnDefinition.getDependentJoinElementName() != null)
		{
			JoinClauseElement joinClauseElement =  columnDefinition.getJoinElement();
			// The join is forced to a left outer join before registration, so rows without the
			// associated object are kept.
			joinClauseElement.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);

			(columnDefinition.getQueryMapperStore() != null
					? columnDefinition.getQueryMapperStore().getDependentJoinCollection()
					: queryMapperStore.getDependentJoinCollection())
				.addDependentJoinElement(columnDefinition.getDependentJoinElementName(), joinClauseElement);
		}
		
		result = columnDefinition.getLocation();
		
		// The alias is copied even when null, so any alias already on the returned location is
		// overwritten. The same value also becomes the column name of a DsSelectorLocation.
		result.setAlias(selectorLocation.getAlias());
		if (result instanceof DsSelectorLocation)
		{
			((DsSelectorLocation)result).setColumnName(selectorLocation.getAlias());
		}
		
		if(! lowLevelCall)
		{
			addSelectColumn(result);
		}
		
		return result;
	}
	
	/**
	 * Processes a value in stages: token resolution for strings, conversion of string and date
	 * literals to ValueUnknown, then binding of named parameters from the query's predefined
	 * values, and finally parameterizing. For example, a string token resolving to a Calendar
	 * becomes a ValueDate and then a ValueUnknown holding a Timestamp with the same milliseconds.
	 */
	private SelectColumn handleValue(Value value)
	{
		Value resolvedValue = null;
		Object xpathElement;
		
		if (value instanceof ValueString)
		{
			String stringValue = ((ValueString) value).getValue();
			// A string may be a token. A Calendar becomes a date, a Dravivo object becomes its id,
			// and a String replaces the text; any other resolved type keeps the original value.
			xpathElement       = queryMapperStore.getTokenResolver().resolveToken(stringValue);
			
			if (xpathElement instanceof Calendar)
			{
				resolvedValue = new ValueDate((Calendar) xpathElement);
			}
			else if (xpathElement instanceof IDravivoObject)
			{
				resolvedValue = new ValueIdentifier(((IDravivoObject) xpathElement).getId());
			}
			else if (xpathElement instanceof String)
			{
				resolvedValue = new ValueString((String) xpathElement);
			}
		}
		
		// The resolver returned nothing or an unhandled type, so the original value is kept.
		if (resolvedValue == null)
		{
			resolvedValue = value;
		}

		if (resolvedValue instanceof ValueString)
		{
			resolvedValue = ValueUnknown.getInstanceWithValue(((ValueString) resolvedValue).getValue());
		}
		else if (resolvedValue instanceof ValueDate)
		{
			Timestamp timestamp = new Timestamp(((ValueDate) resolvedValue).getValue().getTime());
			resolvedValue       = ValueUnknown.getInstanceWithValue(timestamp);
		}
		else if (resolvedValue instanceof ValueUnknown && ((ValueUnknown) resolvedValue).getParameterName() != null)
		{
			String parameterName = ((ValueUnknown) resolvedValue).getParameterName();
			ParameterValueInfo parameterValueInfo = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(parameterName);

			// A parameter with no predefined value is replaced by the null literal instead of
			// being left unbound.
			if (parameterValueInfo == null)
			{
				resolvedValue = ValueNull.getInstance();
			}
			else
			{
				Object parameterValue = parameterValueInfo.getValue();
				
				// Any java.util.Date is turned into a Timestamp with the same millisecond time.
				if (parameterValue instanceof Date)
				{
					parameterValue = new Timestamp(((Date) parameterValue).getTime());
				}
				
				((ValueUnknown) resolvedValue).setParameterValue(parameterValue);
			}
		}
		
		Value parameterizedValue = (Value) ValueParameterizer.parameterize(resolvedValue);
		
		// Alias and operator type come from the original value, because the stages above may have
		// replaced it with new objects.
		parameterizedValue.setAlias(value.getAlias());
		parameterizedValue.setOperatorType(value.getOperatorType());
		
		return parameterizedValue;
	}
	
	/**
	 * Each member is replaced in place by its resolved form through ListIterator.set. Members are
	 * resolved at low level, so only the group itself is added to the store.
	 */
	private SelectColumnGroup handleSelectColumnGroup(SelectColumnGroup selectColumnGroup, boolean lowLevelCall)
	{
		ListIterator iterator = selectColumnGroup.getColumns().listIterator();		
		while (iterator.hasNext())
		{
			iterator.set(handleColumn((SelectColumn) iterator.next(), true));
		}
	
		if (! lowLevelCall)
		{
			addSelectColumn(selectColumnGroup);
		}
		return selectColumnGroup;		
	}
	
	private SelectColumn handleExtendedFunction(ExtendedFunction extendedFunction, boolean lowLevelCall)
	{
		// For nextvalue, the first argument names the column and the table comes from the first
		// FROM element. Both are mapped to a sequence name that replaces the argument, and the
		// result is typed Long.
		if ("nextvalue".equals(extendedFunction.getFunctionName()))
		{
			ListIterator argumentIterator           = extendedFunction.getSelectColumnsIterator();
			Location selectorLocation               = (Location) argumentIterator.next();
			SelectQuery originalQuery               = queryMapperStore.getOriginalQuery();
			FromLocation fromLocation               = (FromLocation) originalQuery.getFrom().getElements().get(0);
			
			// The FROM clause is cleared only after its first element has been read above;
			// reversing these steps would lose the table name.
			originalQuery.setFrom(null);
			
			String tableName         = mapper.getTableName(fromLocation.getName());
			// The column name mapping needs the meta object's model GUID along with the object and
			// attribute names.
			UUID moduleId  = queryMapperStore.getCore().getMetaObject(fromLocation.getName()).getModelGUID();
			String columnName        = mapper.getColumnName(moduleId, fromLocation.getName(), selectorLocation.getName());
			String sequenceName      = mapper.getSequenceName(tableName, columnName);
			
			argumentIterator.set(new ValueString(sequenceName));
			extendedFunction.setPrimitiveType(PrimitiveType.Long);
		}
		else
		{
			ListIterator argumentIterator = extendedFunction.getSelectColumnsIterator();
			while (argumentIterator.hasNext())
			{
				// Arguments are resolved in place at low level, so only the function itself is
				// added.
				argumentIterator.set(handleColumn((SelectColumn) argumentIterator.next(), true));
			}
			
			if (ExtendedFunction.FunctionType.DATEPART.equals(extendedFunction.getFunctionType()) ||
					ExtendedFunction.FunctionType.DATEDIFF.equals(extendedFunction.getFunctionType()))
			{
				// The session time zone is appended as an extra last argument after mapping, so it
				// never passes through handleColumn.
				extendedFunction.addItem(getSessionTimeZone());
			}
		}
		
		if (! lowLevelCall)
		{
			addSelectColumn(extendedFunction);
		}
		
		return extendedFunction;
	}
	
	/**
	 * isStar stays true unless the expression is a location ending in '*'. Only in that true case
	 * is the expression resolved and possibly rewrapped. A star such as COUNT(p.*) keeps its
	 * location, collapsed to the name "*". All from locations are then flagged as used for
	 * attributes.
	 */
	private SelectColumn handleAggregateExpr(AggregateExpr selectColumn, boolean lowLevelCall)
	{
		boolean isStar = true;
		SelectColumn expr = selectColumn.getExpr();
		
		if (expr instanceof SelectorLocation)
		{
			SelectorLocation selectorLocation = (SelectorLocation) expr;
			if ("*".equals(selectorLocation.getLastElement()))
			{
				if (selectorLocation.size() > 1)
				{
					selectorLocation.setName("*");
				}

				isStar = false;
				selectorLocation.setAccessToAll();
				
				for (MetaObjectInfo mappedMetaObjectInfo : queryMapperStore.getOriginalQueryFromLocations().values())
				{
					mappedMetaObjectInfo.setUsedForAttributes();
				}
			}
		}

		if (isStar)
		{
			SelectColumn selectColumnLocation = handleColumn(expr, true);
			
			if (selectColumnLocation instanceof DsSelectorLocation)
			{
				// Except for MIN and MAX, whose result is one of the input values, the aggregate
				// no longer carries a key. The primary and foreign key flags are therefore
				// cleared.
				if (! AggregateFunction.MIN.equals(selectColumn.getAggregateFunction()) 
						&& ! AggregateFunction.MAX.equals(selectColumn.getAggregateFunction()))
				{
					DsSelectorLocation dsSelectorLocation = (DsSelectorLocation) selectColumnLocation;
					dsSelectorLocation.setPrimaryKey(false);
					dsSelectorLocation.setForeignKey(false);
				}				
			}
			
			// AVG over a type other than Float or Decimal is wrapped in CAST(expr, DECIMAL). For
			// example, AVG of an integer column is computed over decimal values rather than in the
			// column's own type.
			if (AggregateFunction.AVG.equals(selectColumn.getAggregateFunction())
	                && ! isFloatingPointType(selectColumnLocation.getPrimitiveType()))
			{
				ExtendedFunction castFunction = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
                castFunction.addItem(selectColumnLocation);
                castFunction.addItem(DataType.DECIMAL);
                selectColumnLocation = castFunction;
			}			
			
			// The aggregate keeps its identity, and only its inner expression is replaced.
			selectColumn.setExpr(selectColumnLocation);
		}
		
		if (! lowLevelCall)
		{
			addSelectColumn(selectColumn);
		}
		return selectColumn;
	}
	
	private boolean isFloatingPointType(PrimitiveType type)
	{
		return type == PrimitiveType.Float || type == PrimitiveType.Decimal;
	}
	
	/**
	 * Switch, each when and then, and else are resolved in place at low level, so only the case
	 * expression is added. Switch and else may be absent; a null when or then reaches handleColumn
	 * and throws.
	 */
	private SelectColumn handleCaseExpr(CaseExpr caseExpr, boolean lowLevelCall)
	{
		if (caseExpr.getSwitchExpr() != null)
		{
			caseExpr.setSwitchExpr(handleColumn(caseExpr.getSwitchExpr(), true));
		}
		
		for (CaseExpr.WhenClause whenClause : caseExpr.getWhenClauses())
		{
			whenClause.setWhenExpr(handleColumn(whenClause.getWhenExpr(), true));
			whenClause.setThenExpr(handleColumn(whenClause.getThenExpr(), true));
		}
		
		if (caseExpr.getElseExpr() != null)
		{
			caseExpr.setElseExpr(handleColumn(caseExpr.getElseExpr(), true));
		}
		
		if (! lowLevelCall)
		{
			addSelectColumn(caseExpr);
		}
			return caseExpr;
	}	
	
	private SelectColumn handleWhereClauseItem(WhereClauseItem whereClauseItem, boolean lowLevelCall)
	{
		// A where-clause item used as a select column is mapped by the where clause mapper, and
		// the mapped item replaces the reference.
		whereClauseItem = queryMapperStore.getWhereClauseMapper().map(whereClauseItem, false);
		
		if (! lowLevelCall)
		{
			addSelectColumn(whereClauseItem);
		}
		
		return whereClauseItem;
	}
	
	/**
	 * Each overload builds the location through a ColumnCreator for the given from location and
	 * meta object. This one also attaches the meta primitive to the location.
	 */
	private DsSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject, IMetaPrimitive metaPrimitive,
			boolean isPartOfStringRepresentation)
	{
		DsSelectorLocation location = null;
		ColumnCreator creator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
		
		location = (DsSelectorLocation) creator.create(queryMapperStore, new MetaColumn(metaPrimitive), isPartOfStringRepresentation).getLocation();
		location.setMetaPrimitive(metaPrimitive);
		
		return location;
	}
	
	/**
	 * Used for sub meta object name columns, whose meta column is built from a name rather than a
	 * meta primitive.
	 */
	private DsSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject, MetaColumn metaColumn,
			boolean isPartOfStringRepresentation)
	{
		ColumnCreator creator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);

		DsSelectorLocation location = (DsSelectorLocation) creator.create(queryMapperStore, metaColumn, isPartOfStringRepresentation).getLocation();
		
		return location;
	}
	
	
	/**
	 * Association columns are typed with the id type and tagged with the owning meta object's
	 * name.
	 */
	private DsSelectorLocation getSelectColumnLocation(FromLocation fromLocation, IMetaObject metaObject, IMetaAssociation metaAssociation,
			boolean isPartOfStringRepresentation)
	{
		ColumnCreator creator = new ColumnCreator(queryMapperStore, fromLocation, metaObject);
		
		DsSelectorLocation location = (DsSelectorLocation) creator.create(queryMapperStore, new MetaColumn(metaAssociation), isPartOfStringRepresentation).getLocation();
		
		location.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
		location.setMetaObjectName(metaObject.getName());
		
		return location;
	}
	
	/**
	 * Expands one from location into the id, the sub meta object name (when sub objects exist),
	 * every declared non-virtual, non-binary primitive and then inherited columns. Primitive
	 * locations are built directly as "alias.column" rather than through ColumnCreator. Their
	 * column name is set to the attribute name, so result columns are named by attribute.
	 */
	private void addAllSelectColumns(MetaObjectInfo mappedMetaObjectInfo)
	{
		FromLocation fromLocation = mappedMetaObjectInfo.getFromLocation();
		IMetaObject metaObject = mappedMetaObjectInfo.getMetaObject();
		String fromAlias = mappedMetaObjectInfo.getMappedObjectName();
		
		addIdSelectColumn(mappedMetaObjectInfo);

		if (metaObject.getSubObjects().size() > 0)
		{
			mappedMetaObjectInfo.setUsedForAttributes();
			DsSelectorLocation submetaobjectNameLocation = mappedMetaObjectInfo.getSubmetaobjectNameLocation();
			submetaobjectNameLocation.setAccessToAll();
			submetaobjectNameLocation.setPrimitiveType(PrimitiveType.String);
			addSelectColumn(submetaobjectNameLocation);
		}

		for (IMetaPrimitive metaPrimitive : metaObject.getNonVirtualDeclaredMetaPrimitives())
		{
			if (metaPrimitive.getType().equals(IMetaPrimitive.PrimitiveType.Binary))
			{
				// Don't create select column for binary meta primitive.
				continue;
			}

			mappedMetaObjectInfo.setUsedForAttributes();
			String columnName  = mapper.getColumnName(metaPrimitive); 
			DsSelectorLocation location = new DsSelectorLocation(fromAlias + "." + columnName);
			location.setColumnName(metaPrimitive.getName());
			location.setMetaPrimitive(metaPrimitive);
			SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObject, metaPrimitive);
			selectColumnInfo.setFromAlias(fromAlias);
			location.setSecurityColumnNames(selectColumnInfo);			
			
			addSelectColumn(fromLocation, metaPrimitive, location);
		}
		
		addAllSelectColumnsOfSuperClasses(fromLocation, metaObject, mappedMetaObjectInfo, fromAlias);
	}
	
	/**
	 * Adds selection of attributes of super classes in case of object inheritance
	 */
	private void addAllSelectColumnsOfSuperClasses(FromLocation fromLocation, IMetaObject metaObject, 
			MetaObjectInfo mappedMetaObjectInfo, String fromAlias)
	{
		List<IMetaObject> superObjects = metaObject.getSuperObjects();
		
		int objectSuperCount = superObjects.size();
		int counter = 0;
		
		// With no super objects, owner and changedBy are taken from the object itself; otherwise
		// they come from the last super object below.
		if (objectSuperCount == 0)
		{
			if (metaObject.hasOwnerAttr())
			{
				mappedMetaObjectInfo.setUsedForAttributes();
				SelectorLocation location = mappedMetaObjectInfo.getLocation("System.owner", false, false);
				IMetaAssociation metaAssociation = metaObject.getMetaAssociationParent("System.owner");
				location.setSecurityColumnNames(new SelectColumnInfo(metaObject, metaAssociation));
				location.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
				addSelectColumn(location);
			}
			if (metaObject.hasChangedByAttr())
			{
				mappedMetaObjectInfo.setUsedForAttributes();
				SelectorLocation location = mappedMetaObjectInfo.getLocation("System.changedBy", false, false);
				IMetaAssociation metaAssociation = metaObject.getMetaAssociationParent("System.changedBy");
				location.setSecurityColumnNames(new SelectColumnInfo(metaObject, metaAssociation));
				location.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
				addSelectColumn(location);
			}
		}
		else
		{
			List<IMetaObject> newMetaObjects           = null;
			boolean useOnlyDeclaredMembers             = false;
			InternalRetrievalSchema retrievalSchema    = queryMapperStore.getRetrievalSchema();

			if (retrievalSchema != null)
			{
				newMetaObjects = retrievalSchema.getNewMetaObjects();
				useOnlyDeclaredMembers = retrievalSchema.useOnlyDeclaredMembers();
			}

			// The schema's list of new meta objects only restricts anything when
			// useOnlyDeclaredMembers is set.
			if (!useOnlyDeclaredMembers)
			{
				newMetaObjects = null;
			}

			boolean newObjectsSpecifiedEmpty = (useOnlyDeclaredMembers && newMetaObjects == null);
			
			// Declared-only mode with no list of new objects adds no inherited columns at all.
			if (newObjectsSpecifiedEmpty)
			{
				return;
			}
			
			for (IMetaObject superMetaObject : superObjects)
			{
				// A super object outside the list ends the whole method, so super objects after it
				// in the list are not added either.
				if (newMetaObjects != null && ! newMetaObjects.contains(superMetaObject))
				{
					return;
				}

				boolean joinCreated = false;
				String fromSuperAlias = null;
				
				for (IMetaPrimitive metaPrimitive : superMetaObject.getNonVirtualDeclaredMetaPrimitives())
				{
					if (IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType()))
					{
						// Don't create select column for binary meta primitive.
						continue;
					}

					mappedMetaObjectInfo.setUsedForAttributes();
					// The join to the super object's table is created lazily and once per super
					// object. A super object that contributes no column gets no join.
					if (! joinCreated)
					{
						fromSuperAlias = queryMapperStore.getDependentJoinCollection().createMappedJoin(metaObject, superMetaObject, fromAlias)
								.getFromLocation().getUniqueName();
						joinCreated = true;
					}
					
					String columnName  = mapper.getColumnName(metaPrimitive);
					DsSelectorLocation location = new DsSelectorLocation(fromSuperAlias + "." + columnName);
					location.setColumnName(metaPrimitive.getName());
					location.setMetaPrimitive(metaPrimitive);
					// Security info names the queried object, not the super object, but points at
					// the joined super table's alias.
					SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObject, metaPrimitive);
					selectColumnInfo.setFromAlias(fromSuperAlias);
					location.setSecurityColumnNames(selectColumnInfo);					
					
					addSelectColumn(fromLocation, metaPrimitive, location);
				}
			
				counter++;
				
				// Only the last super object in the list contributes owner and changedBy. For
				// supers [B, A], only A's attributes are checked.
				if (counter == objectSuperCount)
				{
					if (superMetaObject.hasOwnerAttr())
					{
						if (! joinCreated )
						{
							fromSuperAlias = queryMapperStore.getDependentJoinCollection().createMappedJoin(metaObject, superMetaObject, fromAlias)
									.getFromLocation().getUniqueName();
							joinCreated = true;
						}
						mappedMetaObjectInfo.setUsedForAttributes();
						// The column name is mapped against the super object's model and name,
						// while the association metadata is looked up on the queried object.
						String columnName  = mapper.getColumnName(superMetaObject.getModelGUID(), superMetaObject.getName(),
								"System.owner");
						DsSelectorLocation location = new DsSelectorLocation(fromSuperAlias + "." + columnName);
						location.setMetaObjectName(superMetaObject.getName());
						
						IMetaAssociation metaAssociation = metaObject.getMetaAssociationParent("System.owner");
						
						SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObject, metaAssociation);
						location.setSecurityColumnNames(selectColumnInfo);
						location.setColumnName("System.owner");
						location.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
						addSelectColumn(location);
					}
					if (superMetaObject.hasChangedByAttr())
					{
						if (! joinCreated )
						{
							fromSuperAlias = queryMapperStore.getDependentJoinCollection().createMappedJoin(metaObject, superMetaObject, fromAlias)
									.getFromLocation().getUniqueName();
							joinCreated = true;
						}
						mappedMetaObjectInfo.setUsedForAttributes();
						String columnName  = mapper.getColumnName(superMetaObject.getModelGUID(), superMetaObject.getName(),
								"System.changedBy");
						DsSelectorLocation location = new DsSelectorLocation(fromSuperAlias + "." + columnName);
						location.setMetaObjectName(superMetaObject.getName());

						IMetaAssociation metaAssociation = metaObject.getMetaAssociationParent("System.changedBy");

						SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObject, metaAssociation);
						location.setSecurityColumnNames(selectColumnInfo);						
						location.setColumnName("System.changedBy");
						location.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
						addSelectColumn(location);
					}
				}
			}
		}
	}
	
	/**
	 * The id column is added with access to all. An object with a super object is also flagged as
	 * used for attributes.
	 */
	private void addIdSelectColumn(MetaObjectInfo mappedMetaObjectInfo)
	{
		DsSelectorLocation location = mappedMetaObjectInfo.getIdLocation();
		location.setAccessToAll();
		addSelectColumn(location);
		
		if (mappedMetaObjectInfo.getMetaObject().getSuperObject() != null)
		{
			mappedMetaObjectInfo.setUsedForAttributes();
		}
	}
	
	private void addSelectColumn(SelectColumn selectColumn)
	{
		// Every column produced by this class reaches the store through one of these two
		// delegates.
		queryMapperStore.addSelectColumn(selectColumn);
	}
	
	private void addSelectColumn(FromLocation fromLocation, IMetaPrimitive metaPrimitive, DsSelectorLocation dsSelectorLocation)
	{
		queryMapperStore.addSelectColumn(fromLocation, metaPrimitive, dsSelectorLocation);
	}

	private TimeZone getSessionTimeZone()
	{
		// The order of fallbacks is: the session's time zone, then UTC when the session has none,
		// then UTC when there is no session.
		ISession session = queryMapperStore.getContext().getSession();
		if (session != null)
		{
			TimeZone timeZone = session.getTimeZone();
			if (timeZone != null)
			{
				return timeZone;
			}
			else
			{
				return getUtcTimeZone();
			}
		}
		else
		{
			// No session: use UTC
			return getUtcTimeZone();
		}
	}

	private static TimeZone getUtcTimeZone()
	{
		// "UTC" is a standard zone ID that TimeZone.getTimeZone recognises.
		return TimeZone.getTimeZone("UTC");
	}
	
}
