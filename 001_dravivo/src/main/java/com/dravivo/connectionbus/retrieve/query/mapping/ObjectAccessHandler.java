/*
 * Builds the row-level security restrictions for a mapped OQL query from the access rules of meta
 * objects. Rules are split into those with an XPath constraint and those without. Unconstrained
 * rules grant access outright, or only through a type check on the sub object name column.
 * Constrained rules become subqueries: each is parsed from its XPath and mapped through a nested
 * QueryMapper with security disabled, or is merged into the main query when the handler is in
 * constraints mode. Both public entry points collect results per object in an ObjectAccessInfo
 * through the two set...WhereTermsOfOneMetaobject methods. The flags set through the setters are
 * read during every build, so they must be set before either entry point is called.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.types.GetRequest$;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.MetaObjectAccess;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scala.collection.JavaConverters;

/**
 * Per-instance state: the three flags are read by every build call, and the sub object location
 * cache lasts as long as the instance, so locations resolved for one column are reused for later
 * ones.
 */
public class ObjectAccessHandler
{
	/**
	 * Supplies the context, request, retrieval schema, mapper and parser, and also receives the id
	 * references, join elements and from locations produced here.
	 */
	private final IQueryMapperStore queryMapperStore;
	
	/**
	 * When true, a constraint whose access term cannot be a simple exists is merged into the main
	 * query's where clause and joins instead of being wrapped in a subquery.
	 */
	private boolean isConstraintsQuery;
	/**
	 * When true, the build methods only collect rule lists into the ObjectAccessInfo and set no
	 * access flag, where term or type check.
	 */
	private boolean mustGetOnlyMetaobjectAccessIds;		
	/**
	 * When true, the id location is resolved through QueryColumnItemHandler instead of from the
	 * security column or the main object's table.
	 */
	private boolean handleIdByCommonHandler;
		
	/**
	 * Lazily created; keyed by alias and object name, so alias "t1" and object "A" give "t1_A".
	 * containsKey is checked, so a null location is cached as well.
	 */
	private Map<String, SelectorLocation> submetaobjectNameLocations;

    private final ICore core;
    /**
     * When true, an ObjectAccessTerm holding every constrained rule is added even when
     * unconstrained rules also exist.
     */
    private final boolean mustAddSelectColumns;
	
	public ObjectAccessHandler(IQueryMapperStore queryMapperStore, boolean mustAddSelectColumns)
	{
		this.queryMapperStore = queryMapperStore;
		// The core is read from the store once, at construction.
		this.core = queryMapperStore.getCore();
		this.mustAddSelectColumns = mustAddSelectColumns;
	}
	
	/**
	 * With security off, the result simply grants access. Otherwise the object, each direct sub
	 * object and the parent side of every association in the retrieval schema are evaluated into
	 * one info. notCheckedAccessObjectIds may be null.
	 */
	public ObjectAccessInfo getObjectAccessInfo(IMetaObject metaobject, Set<UUID> notCheckedAccessObjectIds)
	{
		IContext context = queryMapperStore.getContext();
        
        // The request's flag is handed to the info as it is created; the security decision below
        // does not depend on it.
        ObjectAccessInfo objectAccessInfo = new ObjectAccessInfo(queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity());
		
		if (!mustCheckSecurity())
		{
			objectAccessInfo.setMustHaveAccess(true);
			
			return objectAccessInfo;
		}
		
		// A type check is only needed when sub objects exist; without any, an unconstrained rule
		// on the object grants access for every row.
		boolean mustHandleSubObjects = metaobject.getSubObjects().size() > 0;
        
        // Without a security column the type check compares against the store's default sub object
        // name location. The object itself serves as main object and as source class.
        setSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, metaobject, metaobject, metaobject, null, mustHandleSubObjects, null, false);
        
        if (mustHandleSubObjects)
		{
			for (IMetaObject subObject : metaobject.getSubObjects())
			{	
   				// Each sub object is evaluated with type checks on, so an unconstrained rule on it
   				// becomes "sub object name = its name", collected in the same info.
   				setSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, subObject, metaobject, metaobject, null, true, null, false);
			}	
			
			// If all objects have only type checks then has access to all objects
			if (metaobject.getSubObjects().size() + 1 == objectAccessInfo.getCountOfOnlyTypeChecks()) 
			{	
				// Example: with two sub objects, all three objects must have registered a
				// type-only check (count 3). Then every type is readable, the type terms are
				// dropped and access is set explicitly, because an empty OR would otherwise
				// restrict nothing.
				objectAccessInfo.removeOrWhereClauseItems();
				objectAccessInfo.setMustHaveAccess(true);
			}
		}	
        
        InternalRetrievalSchema retrievalSchema = queryMapperStore.getRetrievalSchema();
        
        // Only associations listed in a retrieval schema are checked; a plain query without one
        // skips this.
        if (retrievalSchema != null && retrievalSchema.getMetaAssociationSchemas() != null)
        {
        	for (InternalMetaAssociationSchema metaAssociationSchema : retrievalSchema.getMetaAssociationSchemas())
        	{
        		// The association is looked up by name as seen from this child object and may be
        		// null when the object does not take part in it.
        		IMetaAssociation association = DomainModelUtil.getMetaAssociationOnChild(metaobject, metaAssociationSchema.getMetaAssociationName());
        		
        		// Skipped when both sides own the association, or when the object itself is a
        		// subclass of the parent, where its own rules already apply.
        		if (association != null && !IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner()) && !metaobject.isSubClassOf(association.getParent()))
	        	{
	        		IMetaObject parentObject = association.getParent();
	        		
	        		if (metaAssociationSchema.getRetrievalSchema() != null)
	        		{
	        			String retrievalMetaObjectName = metaAssociationSchema.getRetrievalSchema().getMetaObjectName();
	        			
	        			if (retrievalMetaObjectName != null && !parentObject.getName().equals(retrievalMetaObjectName))
	        			{
	        				// When the nested retrieval schema names another object than the
	        				// association parent, that object's persistable meta object is checked
	        				// instead.
	        				parentObject = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(retrievalMetaObjectName);
	        			}
	        		}
	        		
	        		// mustHandleIsAssociation is true, so the parent's constrained rules never add
	        		// an OR item. Its unconstrained rules mark access as granted, and its
	        		// constrained ones only add an access term when mustAddSelectColumns is set.
	        		setSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, parentObject, parentObject, metaobject, association.getName(), false, null, true);
	        	}
        	}	
        }

		// The restriction is lifted only when the constrained rule ids found equal the given set
		// exactly; a subset or superset keeps the where clause.
		if (notCheckedAccessObjectIds != null && objectAccessInfo.hasWhereClause() && notCheckedAccessObjectIds.equals(objectAccessInfo.getMetaobjectAccessIds()))
		{	
			objectAccessInfo.removeOrWhereClauseItems();
			objectAccessInfo.setMustHaveAccess(true);
		}	
		
		return objectAccessInfo;
	}
	
	/**
	 * Returns null when no restriction applies. Throws SecurityRuntimeException when no involved
	 * object grants access. Otherwise returns the restriction with the id sets of the rules that
	 * produced it. The first pass covers the column's security columns and the second the chain of
	 * location infos behind each of them.
	 */
	public ObjectAccessWhereClauseResult getObjectAccessInfo(SelectColumn column, Set<UUID> notCheckedAccessObjectIds)
	{
		IContext context = queryMapperStore.getContext();
		
		// Unlike the meta object variant, a request that does not restrict results yields no
		// restriction at all here.
		if (!mustCheckSecurity() || queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity())
		{
			return null;
		}
		
        Set<SelectColumnInfo> securityColumnNames = column.getSecurityColumnNames();
        
        // A null set means the column was not traced to any object and is refused; an empty set,
        // handled next, means there is nothing to check.
        if (securityColumnNames == null)
        {        
			throw getSecurityRuntimeException(column);
        }
        
        if (securityColumnNames.size() == 0)
        {
        	return null;
        }
		
		WhereClause resultItem = null;
		
		// Collects the id set of every rule group that contributed a where clause; it is returned
		// alongside the clause.
		Set<Set<UUID>> notCheckedAccessObjectIdsFound = new HashSet<Set<UUID>>();
		boolean hasAccess = false;
		
        for (SelectColumnInfo securityColumn : securityColumnNames)
        {	
			// A fresh info per security column keeps each column's rules separate; false means
			// results are restricted.
			ObjectAccessInfo objectAccessInfo = new ObjectAccessInfo(false);
			
    		IMetaObject metaobject = securityColumn.getMetaobject();
    		
    		IMetaObject mainMetaobject = metaobject;
    		
            if (securityColumn.getMemberName() != null)
            {
            	IMetaAssociation metaAssociationOnChild = DomainModelUtil.getMetaAssociationOnChild(metaobject, securityColumn.getMemberName());
            	
            	// For a member reached through an association that is not owned by both sides, the
            	// rules of the other end apply: the associated meta object if known, else the
            	// association parent. mainMetaobject keeps the column's own object for the type
            	// check and constraint links.
            	if (metaAssociationOnChild != null && !IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociationOnChild.getOwner()))
            	{
            		if (securityColumn.getAssociatedMetaobject() != null)
            		{
                		metaobject = securityColumn.getAssociatedMetaobject();            		
            		}	
            		else
            		{
                		metaobject = metaAssociationOnChild.getParent();            		
            		}	
            	}
            }	
        	
    		boolean mustHandleSubObjects = metaobject.getSubObjects().size() > 0;
            
    		setSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, metaobject, metaobject, mainMetaobject, securityColumn.getMemberName(), mustHandleSubObjects, securityColumn, false);
    		
    		if (mustHandleSubObjects)
    		{
    			for (IMetaObject subObject : metaobject.getSubObjects())
    			{	
    				setSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, subObject, metaobject, mainMetaobject, securityColumn.getMemberName(), true, securityColumn, false);
    			}	
    			
    			// If all objects have only type checks then has access to all objects
    			if (metaobject.getSubObjects().size() + 1 == objectAccessInfo.getCountOfOnlyTypeChecks()) 
    			{	
    				objectAccessInfo.removeOrWhereClauseItems();
    				objectAccessInfo.setMustHaveAccess(true);
    			}
    		}	
    		
    		// One column granting access is enough to pass the final check; a column without
    		// access contributes nothing to the clause.
    		if (objectAccessInfo.hasAccess())
    		{
    			hasAccess = true;
    			
	    		// A clause is added only when constrained rules remain and their ids are not
	    		// exactly the set the caller excluded.
	    		if (objectAccessInfo.hasWhereClause() && !notCheckedAccessObjectIds.equals(objectAccessInfo.getMetaobjectAccessIds()))
	    		{	
	                // With one security column its clause is used as is; with several, the clauses
	                // are combined in an AND, so a row must satisfy the rules of every column.
	                if (securityColumnNames.size() == 1)
	                {
	                	resultItem = objectAccessInfo.createWhereClause();
	                }
	                else
	                {
		        		if (resultItem == null)
		        		{
		        			resultItem = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
		        		}
		        		
		        		resultItem.addItem(objectAccessInfo.createWhereClause());
	                }	
	        		
	            	notCheckedAccessObjectIdsFound.add(objectAccessInfo.getMetaobjectAccessIds());
	    		}	
    		}
        }
        
		// The second pass walks, for each security column, the location infos registered for its
		// from alias or else its source alias, following source aliases until no info is found.
		for (SelectColumnInfo securityColumn : securityColumnNames)
        {
			SelectColumnInfo selectColumnInfo = queryMapperStore.getLocationSelectColumnInfo(securityColumn.getFromAlias());
			
			if (selectColumnInfo == null && securityColumn.getSourceAlias() != null)
			{
				selectColumnInfo = queryMapperStore.getLocationSelectColumnInfo(securityColumn.getSourceAlias());
			}
			
			while (selectColumnInfo != null)
			{
				ObjectAccessInfo objectAccessInfo = new ObjectAccessInfo(false);
				
	    		IMetaObject metaobject = selectColumnInfo.getMetaobject();
	    		
		        boolean mustHandleSubObjects = metaobject.getSubObjects().size() > 0;
		        
		        // The association variant always takes its type check location from the info's own
		        // meta object.
		        setAssociationSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, metaobject, metaobject, selectColumnInfo, mustHandleSubObjects);
		        
				if (mustHandleSubObjects)
				{
					for (IMetaObject subObject : metaobject.getSubObjects())
					{	
						setAssociationSecurityWhereTermsOfOneMetaobject(context, objectAccessInfo, subObject, metaobject, selectColumnInfo, true);
					}	
					
					// If all objects have only type checks then has access to all objects
					if (metaobject.getSubObjects().size() + 1 == objectAccessInfo.getCountOfOnlyTypeChecks()) 
					{	
						objectAccessInfo.removeOrWhereClauseItems();
						objectAccessInfo.setMustHaveAccess(true);
					}
				}
				
				if (objectAccessInfo.hasAccess())
				{
					hasAccess = true;
					
		    		if (objectAccessInfo.hasWhereClause() && !notCheckedAccessObjectIds.equals(objectAccessInfo.getMetaobjectAccessIds()))
		    		{	
		        		if (resultItem == null)
		        		{
		        			resultItem = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
		        		}
		        		
		        		// Chain clauses are always ANDed with whatever the first pass built.
		        		resultItem.addItem(objectAccessInfo.createWhereClause());
		            	
		            	notCheckedAccessObjectIdsFound.add(objectAccessInfo.getMetaobjectAccessIds());
		    		}	
				}
				
				// Moves one step back along the alias chain; a location without a registered info
				// ends the walk.
				selectColumnInfo = queryMapperStore.getLocationSelectColumnInfo(selectColumnInfo.getSourceAlias());
			}
        }
		
		if (!hasAccess)
		{
			// Reached when neither pass found any object granting access, including when every
			// info lacked access.
			throw getSecurityRuntimeException(column);
		}
		
		// An AND holding one clause, e.g. one column whose chain added nothing, is unwrapped to
		// that clause. resultItem may still be null here, which means no restriction.
		if (resultItem != null && resultItem.getItems().size() == 1)
		{
			return new ObjectAccessWhereClauseResult(notCheckedAccessObjectIdsFound, resultItem.getItems().get(0));
		}		
		
		return new ObjectAccessWhereClauseResult(notCheckedAccessObjectIdsFound, resultItem);
	}

	/**
	 * Builds a message such as "No access rights for A/m or B.n [column]", with "expression" in
	 * place of the object list when the column has no security columns.
	 */
	private SecurityRuntimeException getSecurityRuntimeException(SelectColumn column)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("No access rights for ");
		
		Set<SelectColumnInfo> securityColumnNames = column.getSecurityColumnNames();
        
        if (securityColumnNames != null && securityColumnNames.size() > 0)
        {
        	Iterator<SelectColumnInfo> securityColumnNamesIterator = securityColumnNames.iterator();
        	
        	SelectColumnInfo selectColumnInfo = securityColumnNamesIterator.next();
        	
        	sb.append(selectColumnInfo.getMetaobject().getName());
        	
        	if (selectColumnInfo.getMemberName() != null)
        	{
           		sb.append('/').append(selectColumnInfo.getMemberName());
        	}	
			
			while (securityColumnNamesIterator.hasNext())
	        {
				sb.append(" or ");
				
				selectColumnInfo = securityColumnNamesIterator.next();
				
	        	sb.append(selectColumnInfo.getMetaobject().getName());
				if (selectColumnInfo.getMemberName() != null)
				{
					sb.append('.').append(selectColumnInfo.getMemberName());
				}	
	        }
        }
        else
        {
    		sb.append("expression");
        }
        
        sb.append(" [").append(column).append(']');
        
		return new SecurityRuntimeException(sb.toString());
	}

	/**
	 * Works like setSecurityWhereTermsOfOneMetaobject. Here the type check is added as a plain OR
	 * item with no rule list rather than as a type-only check, and its location comes from the
	 * info's meta object. The constrained OR item is added whenever no unconstrained rule exists.
	 */
	private void setAssociationSecurityWhereTermsOfOneMetaobject(IContext context, ObjectAccessInfo objectAccessInfo,
			IMetaObject metaobject, IMetaObject mainMetaobject, SelectColumnInfo securityColumn, boolean mustHandleSubObjects)
	{
		// With a member name, both lists hold copies reduced to that member, and rules that do not
		// grant read on it are left out.
		List<IMetaObjectAccess> metaObjectAccessesWithXPath = getMetaobjectAccessesWithXPath(context, metaobject, securityColumn.getMemberName());
		List<IMetaObjectAccess> metaObjectAccessesWithoutXPath = getMetaobjectAccessesWithoutXPath(context, metaobject, securityColumn.getMemberName());
		
		if (!mustGetOnlyMetaobjectAccessIds)
		{	
			// A request for rights only always grants access; constrained rules may still add an
			// access term below.
			if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
			{	
				objectAccessInfo.setMustHaveAccess(true);
			}
			else if (metaObjectAccessesWithoutXPath.size() > 0)
			{	
				if (mustHandleSubObjects)
				{
					WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					
					boolean isAssociation = false;
			
					String tableName = securityColumn.getFromAlias();
					
					// The alias is the association parent alias when no parent id column is set.
					// Otherwise it is the from alias, and when the column carries an association
					// the location is resolved through the cached association lookup.
					if (securityColumn.getAssociationParentAlias() != null && securityColumn.getAssociationParentIdColumn() == null)
					{
						tableName = securityColumn.getAssociationParentAlias();
					}	
					else if (securityColumn.getAssociation() != null)
					{
						tableName = securityColumn.getFromAlias();
						
						isAssociation = true;
					}	
					
					SelectorLocation subMetaObjectLocation = null;
					
					if (isAssociation)
					{
						subMetaObjectLocation = getSubmetaobjectNameLocation(securityColumn.getMetaobject(), tableName, securityColumn.getAssociation());	
					}
					else
					{	
						subMetaObjectLocation = queryMapperStore.getSubmetaobjectNameLocation(securityColumn.getMetaobject(), tableName);
					}
					
					whereTerm.setLeftElementField(subMetaObjectLocation);
					// The term compares the sub object name location with this meta object's name,
					// so the rule only covers rows of that type.
					whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(metaobject.getName()));
					
					objectAccessInfo.addOrWhereClauseItem(null, whereTerm);
				}	
				else
				{
					objectAccessInfo.setMustHaveAccess(true);
				}	
			}
			
	  		// Constrained rules matter when select columns are wanted or when they are the
	  		// object's only rules; otherwise the unconstrained rules already cover every row.
	  		if ((mustAddSelectColumns || metaObjectAccessesWithoutXPath.size() == 0) && metaObjectAccessesWithXPath.size() > 0)
			{
	  			// Limited rights to data			
  	    		if (mustAddSelectColumns)
  	    		{
  	    			objectAccessInfo.addObjectAccessTerm(createObjectAccessTerm(metaobject, mainMetaobject, metaObjectAccessesWithXPath, mustHandleSubObjects, securityColumn, null, true));
  	    		}
  	    		
    			// If there are no rights that are available to all (without constraints) then add rest rights in a or clause 	
		    	if (metaObjectAccessesWithoutXPath.size() == 0 && !queryMapperStore.getRequest().mustRetrieveOnlyRights())
		    	{	
        			// With no unconstrained rule, rows must satisfy at least one constrained rule.
        			// The access term is built a second time for this clause.
        			objectAccessInfo.addOrWhereClauseItem(metaObjectAccessesWithXPath, 
        					createWhereClauseFromWhereTerms(metaobject, mainMetaobject, mustHandleSubObjects, securityColumn, createObjectAccessTerm(metaobject, mainMetaobject, metaObjectAccessesWithXPath, mustHandleSubObjects, securityColumn, null, true)));
		    	}    		    			
			}	
		}
		else
		{
			// In id-only mode, constrained rules are collected only when no unconstrained rule
			// exists.
			if (metaObjectAccessesWithoutXPath.size() == 0 && metaObjectAccessesWithXPath.size() > 0)
			{
  				objectAccessInfo.addMetaobjectAccessList(metaObjectAccessesWithXPath);
			}
		}	
	}

	/**
	 * metaobject supplies the rules, mainMetaobject the type check and link location, and
	 * sourceClass the constraint terms. memberName limits rules to those readable on that member,
	 * and mustHandleIsAssociation suppresses the OR item for association parents.
	 */
	private void setSecurityWhereTermsOfOneMetaobject(IContext context, ObjectAccessInfo objectAccessInfo,
			IMetaObject metaobject, IMetaObject mainMetaobject, IMetaObject sourceClass, String memberName, boolean mustHandleSubObjects, SelectColumnInfo securityColumn, boolean mustHandleIsAssociation)
	{
		List<IMetaObjectAccess> metaObjectAccessesWithXPath = getMetaobjectAccessesWithXPath(context, metaobject, memberName);
		List<IMetaObjectAccess> metaObjectAccessesWithoutXPath = getMetaobjectAccessesWithoutXPath(context, metaobject, memberName);
		
		if (!mustGetOnlyMetaobjectAccessIds)
		{	
			if (queryMapperStore.getRequest().mustRetrieveOnlyRights())
			{	
				objectAccessInfo.setMustHaveAccess(true);
			}
			else if (metaObjectAccessesWithoutXPath.size() > 0)
			{	
				if (mustHandleSubObjects)
				{
					SelectorLocation subMetaObjectLocation = null;
					WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
					
					if (securityColumn == null)
					{
						// Without a security column, the store's default sub object name location
						// is used.
						whereTerm.setLeftElementField(queryMapperStore.getSubmetaobjectNameLocation());
					}
					else
					{
						boolean isAssociation = false;
				
						String tableName = securityColumn.getFromAlias();
						
						if (securityColumn.getAssociationParentAlias() != null && securityColumn.getAssociationParentIdColumn() == null)
						{
							tableName = securityColumn.getAssociationParentAlias();
						}	
						else if (securityColumn.getAssociation() != null)
						{
							tableName = securityColumn.getFromAlias();
							
							isAssociation = true;
						}	
						
						if (isAssociation)
						{
							// For an association column, the location is resolved for the main
							// object through the cache; otherwise it is resolved for the column's
							// own object.
							subMetaObjectLocation = getSubmetaobjectNameLocation(mainMetaobject, tableName, securityColumn.getAssociation());	
						}
						else
						{	
							subMetaObjectLocation = queryMapperStore.getSubmetaobjectNameLocation(securityColumn.getMetaobject(), tableName);
						}	
					
						whereTerm.setLeftElementField(subMetaObjectLocation);
					}
					
					whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(metaobject.getName()));
					
					// Registered as a type-only check along with its rules, so the caller can
					// compare the count with the number of objects.
					objectAccessInfo.addOnlyTypeCheck(metaObjectAccessesWithoutXPath, whereTerm);
				}	
				else
				{
					objectAccessInfo.setMustHaveAccess(true);
				}	
			}
				
	  		if ((mustAddSelectColumns || metaObjectAccessesWithoutXPath.size() == 0) && metaObjectAccessesWithXPath.size() > 0)
			{
	  			// Limited rights to data			
				if (mustAddSelectColumns)
				{
					objectAccessInfo.addObjectAccessTerm(createObjectAccessTerm(metaobject, sourceClass, metaObjectAccessesWithXPath, mustHandleSubObjects, securityColumn, memberName, true));
				}
		    		
    			// If there are no rights that are available to all (without constraints) then add rest rights in a or clause 	
		    	if (metaObjectAccessesWithoutXPath.size() == 0 && !queryMapperStore.getRequest().mustRetrieveOnlyRights() && !mustHandleIsAssociation)
		    	{	
  	    			objectAccessInfo.addOrWhereClauseItem(metaObjectAccessesWithXPath, 
        					createWhereClauseFromWhereTerms(metaobject, mainMetaobject, mustHandleSubObjects, securityColumn, createObjectAccessTerm(metaobject, sourceClass, metaObjectAccessesWithXPath, mustHandleSubObjects, securityColumn, memberName, securityColumn != null && securityColumn.getMemberName() != null || hasStrongConstraintItems())));		    			
		    	}
			}	
		}
		else
		{	
			// In id-only mode, unconstrained rules are collected only where type checks would be
			// built; constrained rules are collected only when there is no unconstrained rule.
			if (metaObjectAccessesWithoutXPath.size() > 0)
			{
				if (mustHandleSubObjects)
				{		
					objectAccessInfo.addMetaobjectAccessList(metaObjectAccessesWithoutXPath);					
				}	
			}	
			
			if (metaObjectAccessesWithoutXPath.size() == 0 && metaObjectAccessesWithXPath.size() > 0)
			{
  				objectAccessInfo.addMetaobjectAccessList(metaObjectAccessesWithXPath);
			}
		}	
	}

	/**
	 * False when the main query has no where clause or an empty one; otherwise true if any term
	 * anywhere in it is strong.
	 */
	private boolean hasStrongConstraintItems()
	{
		SelectQuery query = queryMapperStore.getQueryMapperRequest().query;
		
		if (query.getWhere() == null || query.getWhere().getItems().size() == 0)
		{
			return false;
		}	
		
		return isStrongConstraintItem(query.getWhere());
		
	}
	
	/**
	 * Recurses through nested clauses and stops at the first strong term, whatever the clause's
	 * operator.
	 */
	private boolean isStrongConstraintItem(WhereClauseItem whereClauseItem)
	{
		if (whereClauseItem instanceof WhereClause)
		{
			for (WhereClauseItem subWhereClauseItem : ((WhereClause)whereClauseItem).getItems())
			{
				if (isStrongConstraintItem(subWhereClauseItem))
				{
					return true;
				}	
			}	
		}
		else
		{
			WhereTerm whereTerm = (WhereTerm)whereClauseItem;
			
			// A term is strong only when both sides are; a term comparing a Boolean or Enum column
			// is never strong.
			if (isStrongConstraintItem(whereTerm.getLeftElementField()) && isStrongConstraintItem(whereTerm.getRightElementField()))
			{
				return true;
			}	
		}	
		
		return false;
	}

	/**
	 * A null side counts as strong; only the Boolean and Enum primitive types are weak.
	 */
	private boolean isStrongConstraintItem(SelectColumn selectColumn)
	{
		if (selectColumn == null)
		{
			return true;
		}	
		
		if (IMetaPrimitive.PrimitiveType.Boolean.equals(selectColumn.getPrimitiveType()) || IMetaPrimitive.PrimitiveType.Enum.equals(selectColumn.getPrimitiveType()))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * With a member that is not an association where this object is parent, the rules of the
	 * association's parent apply unless both sides own it. Each rule is then reduced to a
	 * member-limited copy. Without a member, the object's whole list is copied.
	 */
	private List<IMetaObjectAccess> getMetaobjectAccessesWithoutXPath(IContext context, IMetaObject metaobject, String memberName)
	{
		if (memberName != null)
		{
			List<IMetaObjectAccess> metaObjectAccessesWithoutXPathFull;
			
			if (metaobject.getMetaAssociationParent(memberName) == null)
			{
				// Get access from parent class if association comes from parent class
				
        		IMetaAssociation metaAssociationOnChild = DomainModelUtil.getMetaAssociationOnChild(metaobject, memberName);
        		
				if (metaAssociationOnChild != null)
            	{
	        		if (IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociationOnChild.getOwner()))
	        		{        			
	        			metaObjectAccessesWithoutXPathFull = metaobject.getMetaObjectAccessesWithoutXPath(context);
	        		}
	        		else
	        		{
	        			metaObjectAccessesWithoutXPathFull = metaAssociationOnChild.getParent().getMetaObjectAccessesWithoutXPath(context);
	        		}
            	}
				else
				{
					metaObjectAccessesWithoutXPathFull = metaobject.getMetaObjectAccessesWithoutXPath(context);
				}
			}
			else
			{
				metaObjectAccessesWithoutXPathFull = metaobject.getMetaObjectAccessesWithoutXPath(context);
			}	
			
			List<IMetaObjectAccess> metaObjectAccessesWithoutXPath = new ArrayList<IMetaObjectAccess>(metaObjectAccessesWithoutXPathFull.size());
			
			for (IMetaObjectAccess metaObjectAccess : metaObjectAccessesWithoutXPathFull)
			{
				IMetaObjectAccess metaObjectAccessCopy = retrieveCleanedMetaAccessObject(metaObjectAccess, memberName);
				
				if (metaObjectAccessCopy != null)
				{
					metaObjectAccessesWithoutXPath.add(metaObjectAccessCopy);
				}	
			}
			
			return metaObjectAccessesWithoutXPath;
		}
		
		// A new list is returned so later changes by callers do not reach the meta object's own
		// list.
		return new ArrayList<IMetaObjectAccess>(metaobject.getMetaObjectAccessesWithoutXPath(context));
	}
	
	/**
	 * Member handling is as for the unconstrained rules. Without a member, rules are also pruned:
	 * non-object queries keep only rules with read members, and object queries keep them only when
	 * the read right is requested. When all access rights are requested, nothing is pruned.
	 */
	private List<IMetaObjectAccess> getMetaobjectAccessesWithXPath(IContext context, IMetaObject metaobject, String memberName)
	{
		List<IMetaObjectAccess> metaObjectAccessesFull;
		
		List<IMetaObjectAccess> metaObjectAccessesWithXPath;
		
		if (memberName != null)
		{
			if (metaobject.getMetaAssociationParent(memberName) == null)
			{
				// Get access from parent class if association comes from parent class
				
        		IMetaAssociation metaAssociationOnChild = DomainModelUtil.getMetaAssociationOnChild(metaobject, memberName);
			
				if (metaAssociationOnChild != null)
	        	{
	        		if (IMetaAssociation.AssociationOwner.BOTH.equals(metaAssociationOnChild.getOwner()))
	        		{        			
	        			metaObjectAccessesFull = metaobject.getMetaObjectAccessesWithXPath(context);
	        		}
	        		else
	        		{
	        			metaObjectAccessesFull = metaAssociationOnChild.getParent().getMetaObjectAccessesWithXPath(context);
	        		}
	        	}
				else
				{
					metaObjectAccessesFull = metaobject.getMetaObjectAccessesWithXPath(context);
				}
			}
			else
			{
				metaObjectAccessesFull = metaobject.getMetaObjectAccessesWithXPath(context);
			}	

			metaObjectAccessesWithXPath = new ArrayList<IMetaObjectAccess>(metaObjectAccessesFull.size());
			
			for (IMetaObjectAccess metaObjectAccess : metaObjectAccessesFull)
			{
				IMetaObjectAccess metaObjectAccessCopy = retrieveCleanedMetaAccessObject(metaObjectAccess, memberName);
				
				if (metaObjectAccessCopy != null)
				{
					metaObjectAccessesWithXPath.add(metaObjectAccessCopy);
				}	
			}
			
			return metaObjectAccessesWithXPath;
		}
		
		metaObjectAccessesFull = metaobject.getMetaObjectAccessesWithXPath(context);
		
		metaObjectAccessesWithXPath = new ArrayList<IMetaObjectAccess>(metaObjectAccessesFull);

    	InternalGetRequest request = queryMapperStore.getQueryMapperRequest().request;
		
		if (!queryMapperStore.isObjectQuery())
        {
        	removeUnnecesaryRightChecks(metaObjectAccessesWithXPath, true);
        }	
        else
        {
        	// When only some rights are requested and read is not among them, the flag is false
        	// and every constrained rule is removed.
        	if (!request.mustRetrieveAllAccessRights())
        	{ 			
    			removeUnnecesaryRightChecks(metaObjectAccessesWithXPath, request.mustRetrieveAccessRight(GetRequest$.MODULE$.ReadAccess()));
        	}	
        }
		
		return metaObjectAccessesWithXPath;
	}

	/**
	 * Returns null when the rule does not grant read on the member. Otherwise it returns a new
	 * rule with the same id, create and delete flags, constraint, roles and same-constraint ids,
	 * whose read and write members are narrowed to this member.
	 */
	private IMetaObjectAccess retrieveCleanedMetaAccessObject(IMetaObjectAccess metaObjectAccess, String memberName)
	{
		MetaObjectAccess metaObjectAccessCopy = null;
		
		if (metaObjectAccess.providesReadAccess(memberName))
		{
			metaObjectAccessCopy = new MetaObjectAccess(metaObjectAccess.getId(), metaObjectAccess.isAllowCreate(), metaObjectAccess.isAllowDelete(), metaObjectAccess.getXpathConstraint(), metaObjectAccess.getAllowedUserRoles());
			
			metaObjectAccessCopy.addReadAccessMember(memberName);

			if (metaObjectAccess.providesWriteAccess(memberName))
			{				
				metaObjectAccessCopy.addWriteAccessMember(memberName);
			}
			
			metaObjectAccessCopy.setIdsOfSameXPathConstraints(metaObjectAccess.getIdsOfSameXPathConstraints());
		}
		
		return metaObjectAccessCopy;
	}
	
	/**
	 * Keeps a rule only when mustCheckReadRight is set and the rule has read members; with false
	 * every rule is removed.
	 */
	private void removeUnnecesaryRightChecks(List<IMetaObjectAccess> metaObjectAccesses, boolean mustCheckReadRight)
	{
		Iterator<IMetaObjectAccess> iterator = metaObjectAccesses.iterator();
		
		while (iterator.hasNext())
		{
			IMetaObjectAccess metaObjectAccess = iterator.next();
			
			if (!(mustCheckReadRight && !metaObjectAccess.getReadAccessMembers().isEmpty()))
			{	
				iterator.remove();
			}
		}
	}
	
	/**
	 * Security is skipped for sudo contexts and system sessions. The request's isSecurityDisabled
	 * flag only counts when a retrieval schema is present.
	 */
	protected boolean mustCheckSecurity()
	{
		return !queryMapperStore.getContext().isSudo() && (queryMapperStore.getRetrievalSchema() == null || !queryMapperStore.getQueryMapperRequest().isSecurityDisabled) && !queryMapperStore.getContext().getSession().isSystemSession();
	}
	
	private ObjectAccessTerm createObjectAccessTerm(IMetaObject metaobject, IMetaObject mainMetaobject, List<IMetaObjectAccess> metaObjectAccesses, boolean mustUseTypeCheck, SelectColumnInfo securityColumn, String memberName, boolean useSubQuery)
	{
		ObjectAccessTerm objectAccessTerm = new ObjectAccessTerm(metaobject, mustUseTypeCheck);
		
		// Only a single rule without a type check may be merged into the main query in constraints
		// mode; in every other case each rule gets its own where item.
		boolean canBeSimpleExists = mustUseTypeCheck || metaObjectAccesses.size() > 1;
		
		for (IMetaObjectAccess metaObjectAccess : metaObjectAccesses)
		{				
	    	objectAccessTerm.addWhereTerm(metaObjectAccess, getConstraintWhereTerm(metaobject, mainMetaobject, metaObjectAccess, securityColumn, memberName, useSubQuery, canBeSimpleExists));     		
		}
		
		return objectAccessTerm;
	}
	
	/**
	 * ORs the term's unique where items. With a type check the result is AND(type = object name,
	 * OR(...)), using the same location choice as the build methods.
	 */
	public WhereClause createWhereClauseFromWhereTerms(IMetaObject metaobject, IMetaObject mainMetaobject, boolean mustUseTypeCheck, SelectColumnInfo securityColumn, ObjectAccessTerm objectAccessTerm)
	{
		WhereClause orClauseResult = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		
		for (WhereClauseItem whereTerm : objectAccessTerm.getUniqueWhereTerms())
		{
			orClauseResult.addItem(whereTerm);
		}
		
		if (mustUseTypeCheck)
		{
			WhereClause result = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
			
			WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
			
			if (securityColumn == null)
			{
				whereTerm.setLeftElementField(queryMapperStore.getSubmetaobjectNameLocation());
			}
			else
			{
				boolean isAssociation = false;
		
				String tableName = securityColumn.getFromAlias();
				
				if (securityColumn.getAssociationParentAlias() != null && securityColumn.getAssociationParentIdColumn() == null)
				{
					tableName = securityColumn.getAssociationParentAlias();
				}	
				else if (securityColumn.getAssociation() != null)
				{
					tableName = securityColumn.getFromAlias();
					
					isAssociation = true;
				}	
				
				SelectorLocation subMetaObjectLocation = null;
				
				if (isAssociation)
				{
					subMetaObjectLocation = getSubmetaobjectNameLocation(mainMetaobject, tableName, securityColumn.getAssociation());	
				}
				else
				{	
					subMetaObjectLocation = queryMapperStore.getSubmetaobjectNameLocation(securityColumn.getMetaobject(), tableName);
				}
				
				whereTerm.setLeftElementField(subMetaObjectLocation);
			}
			
			whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(metaobject.getName()));
			
			result.addItem(whereTerm);
			
			result.addItem(orClauseResult);
			
			return result;
		}
		
		return orClauseResult;
	}

	/**
	 * Resolves the sub object name location for an association column once per alias and object
	 * pair, then serves it from the cache.
	 */
	private SelectorLocation getSubmetaobjectNameLocation(IMetaObject object, String tableName, IMetaAssociation association)
	{
		String cacheId = tableName + "_" + object.getName();
		
		SelectorLocation subMetaObjectLocation = null;
		
		if (submetaobjectNameLocations != null && submetaobjectNameLocations.containsKey(cacheId))
		{
			subMetaObjectLocation = submetaobjectNameLocations.get(cacheId);
		}	
		else
		{
			if (submetaobjectNameLocations == null)
			{
				submetaobjectNameLocations = new HashMap<String, SelectorLocation>();
			}	
			
			subMetaObjectLocation = queryMapperStore.getSubmetaobjectNameLocation(object, tableName, association);
			
			submetaobjectNameLocations.put(cacheId, subMetaObjectLocation);
		}
		
		return subMetaObjectLocation;
	}

	/**
	 * Resolves the id location and table alias from one of three sources: the security column, the
	 * main object's table and id column, or the common handler. It registers the id with the
	 * store, then either merges the constraint into the main query or wraps it in a subquery term.
	 */
	private WhereClauseItem getConstraintWhereTerm(IMetaObject metaobject, IMetaObject mainMetaobject, IMetaObjectAccess metaObjectAccess, SelectColumnInfo securityColumn, String memberName, boolean useSubQuery, boolean canBeSimpleExists)
	{	
		Mapper mapper = queryMapperStore.getMapper();
		
		SelectorLocation idLocation;
		String tableName;
		
		if (!handleIdByCommonHandler)
		{
			if (securityColumn != null)
			{
				String securityColumnTableName = null;
				String securityColumnIdColumn = null;
				
				if (securityColumn.getAssociationParentAlias() != null)
				{
					securityColumnTableName = securityColumn.getAssociationParentAlias();
					
					if (securityColumn.getAssociationParentIdColumn() != null)
					{
						securityColumnIdColumn = securityColumn.getAssociationParentIdColumn();
					}
					else
					{
						// Without an explicit parent id column, the mapped name of the standard ID
						// attribute is used.
						securityColumnIdColumn = mapper.getDatabaseName(ConnectionBusConstants.ID);
					}	
				}
				else
				{
					securityColumnTableName = securityColumn.getFromAlias();
					
					if (securityColumn.getAssociation() != null)
					{
						IMetaAssociation association = securityColumn.getAssociation();
						
						AssociationMapper associationMapper = new AssociationMapper(mapper, association, metaobject);
						
						// For an association column, the id is the association's parent column in
						// the from alias.
						securityColumnIdColumn = associationMapper.getParentColumnName();
					}
					else					
					{
						securityColumnIdColumn = mapper.getDatabaseName(ConnectionBusConstants.ID);
					}	
				}
				
				tableName = securityColumnTableName;
				
				// Example: alias "t2" with id column "c" gives the location "t2.c".
				idLocation = new DsSelectorLocation(securityColumnTableName + '.' + securityColumnIdColumn);
			}
			else
			{
				tableName = mapper.getTableName(mainMetaobject);
				
				String databaseIdColumn = mapper.getColumnName(mainMetaobject.getModelGUID(), mainMetaobject.getName(), ConnectionBusConstants.ID);
				
				idLocation = new DsSelectorLocation(tableName + '.' + databaseIdColumn);
			}	
		}
		else
		{
			idLocation = (SelectorLocation) QueryColumnItemHandler.handleQueryWhereTermLocation(queryMapperStore, new DsSelectorLocation(ConnectionBusConstants.ID), JoinOperator.JoinOperatorType.INNER).getLocation();
			
			// The table alias is taken from the first element of the resolved location.
			tableName = idLocation.getFirstElement();
		}	
	
		queryMapperStore.addIdReference(idLocation);
		
		// Merging is only possible in constraints mode and only for a term that cannot be a simple
		// exists; see createObjectAccessTerm.
		if (isConstraintsQuery() && !canBeSimpleExists)
		{	
			return insertConstraintToMainQueryFromXPath(metaobject, tableName, metaObjectAccess.getXpathConstraint());
		}
		else
		{
			// The member is passed only when there is no security column, so the subquery is
			// linked through an association only for object-level checks.
			return getConstraintWhereTermFromXPath(metaobject, mainMetaobject,  memberName != null && securityColumn == null ? memberName : null, metaObjectAccess.getXpathConstraint(), idLocation, useSubQuery);
		}	
	}
	
	/**
	 * Wraps the mapped subquery as EXIST when the member is an association child of the main
	 * object, since the link is already inside it; otherwise as "id IN subquery". The last
	 * parameter receives the caller's useSubQuery flag.
	 */
	private WhereClauseItem getConstraintWhereTermFromXPath(IMetaObject metaobject, IMetaObject mainMetaobject, String memberName, String xPathString, SelectorLocation idLocation, boolean canBeSimpleExists)
	{
		SelectQuery subQueryForXpath = getConstraintQueryFromXPath(metaobject, mainMetaobject, memberName, xPathString, canBeSimpleExists, idLocation);
		
		if (subQueryForXpath != null)
		{
        	WhereTerm whereTerm = null;
        	
        	if (memberName != null && mainMetaobject.getMetaAssociationChild(memberName) != null)
        	{
        		whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EXIST);
        	}	
        	else
        	{
	    		whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
	    		whereTerm.setLeftElementField(idLocation);
        	}	
        	
    		whereTerm.setRightElementField(new SubQuery(subQueryForXpath));
    		
    		return whereTerm;
		}	
		
		return null;
	}

	/**
	 * Parses the constraint as an XPath on the main object, registers its joins as original from
	 * locations and maps its where clause with security checks off. It then adds the store's
	 * dependent joins for the alias before mapping the XPath's joins. Returns an empty clause when
	 * the XPath has no condition.
	 */
	private WhereClause insertConstraintToMainQueryFromXPath(IMetaObject metaobject, String tableName, String xPathString)
	{
        String statement = null;
        
        String mainClassName = null;
        
        boolean mustHandleFakePath = false;
        
        // When the alias differs from the object's table, the alias serves as the object name, so
        // the parser binds to the main query's existing location; it is renamed after parsing.
        if (queryMapperStore.getMapper().getTableName(metaobject).equals(tableName))
        {
        	mainClassName = metaobject.getName();
        }
        else
        {
        	// The table name is used as a placeholder object name and replaced after parsing
        	
        	mainClassName = tableName;
        	
        	mustHandleFakePath = true;
        }	
        
    	// For main name M and constraint C the statement is "//M" + C + "/id".
    	statement = "//" + mainClassName + xPathString + "/id";        	
        
    	Set<String> knownOriginalFromLocations;
    	
    	if (queryMapperStore.getOriginalQueryFromLocations() != null)
    	{
    		knownOriginalFromLocations = new HashSet<String>(queryMapperStore.getOriginalQueryFromLocations().keySet());
    		
    		// The main name is removed from the known set so the parser treats it as this
    		// statement's own from location.
    		knownOriginalFromLocations.remove(mainClassName);
    	}	
    	else
    	{
    		knownOriginalFromLocations = new HashSet<String>();
    	}	
    	
    	scala.collection.immutable.Set<String> knownOriginalFromLocationsSet = JavaConverters.asScalaSet(knownOriginalFromLocations).toSet();
    	
    	SelectQuery subQueryForXpath = queryMapperStore.getQueryParser().parseXPathQuery(statement, new ParameterMap(), knownOriginalFromLocationsSet, true, false);
    	
    	if (mustHandleFakePath)
    	{
    		replaceFakedObjectName(subQueryForXpath, metaobject.getName(), mainClassName, true);
    	}	

    	JoinClause joinClause = subQueryForXpath.getJoin();
        if (joinClause != null)
        {
        	for (JoinClauseElement joinClauseElement : subQueryForXpath.getJoin().getElements())
        	{
        		// Register the join locations as original from locations of the main query
        		
        		FromLocation fromLocation = joinClauseElement.getFromLocation();
        		
        		// Registering them lets later parses and mappings refer to these locations as part
        		// of the main query.
        		queryMapperStore.putOriginalQueryFromLocation(fromLocation.getUniqueName(), fromLocation);
        	}
        }	
        
        WhereClause result;
        
        if (subQueryForXpath.getWhere() != null)
        {
        	WhereClauseMapper whereClauseMapper = new WhereClauseMapper(queryMapperStore);
        	
        	whereClauseMapper.setDoNotCheckSecurity(true);
        	
        	result = whereClauseMapper.map(subQueryForXpath.getWhere(), false);
        }
        else
        {
        	result = new WhereClause();
        }	

        // The order matters: dependent joins for the alias are added before the XPath's join
        // elements are mapped onto the main query.
        queryMapperStore.addDependentJoinElements(tableName);
        
        if (joinClause != null)
        {       	
        	for (JoinClauseElement joinClauseElement : joinClause.getElements())
        	{
        		queryMapperStore.mapJoinElement(joinClauseElement);
        	}
        }	
        
        return result;
	}

	/**
	 * Parses the constraint under a synthetic object name and renames the from location to the
	 * real object with the synthetic name as alias. It may link the result to the main object
	 * through the member, maps it with a nested QueryMapper, and may finally correlate its first
	 * select column with the id location.
	 */
	private SelectQuery getConstraintQueryFromXPath(IMetaObject metaobject, IMetaObject mainMetaobject, String memberName, String xPathString, boolean canBeSimpleExists, SelectorLocation idLocation)
	{
		// The synthetic name, such as "exist_123", derives from the object's name hash, so it
		// stays the same for the same object and is unlikely to clash with aliases of the main
		// query.
		String mainClassName = "exist_" + Math.abs(metaobject.getName().hashCode());        	
    	String statement = "//" + mainClassName + xPathString + "/id";        	
        
    	Set<String> knownOriginalFromLocations;
    	
    	if (queryMapperStore.getOriginalQueryFromLocations() != null)
    	{
    		knownOriginalFromLocations = new HashSet<String>(queryMapperStore.getOriginalQueryFromLocations().keySet());
    	}	
    	else
    	{
    		knownOriginalFromLocations = new HashSet<String>();
    	}	
    	
    	boolean isAssociationMember = (memberName != null && mainMetaobject.getMetaAssociationChild(memberName) != null);
    	
    	scala.collection.immutable.Set<String> knownOriginalFromLocationsSet = JavaConverters.asScalaSet(knownOriginalFromLocations).toSet();
    	
    	SelectQuery subQueryForXpath = queryMapperStore.getQueryParser().parseXPathQuery(statement, new ParameterMap(), knownOriginalFromLocationsSet, true, false);
    	
    	replaceFakedObjectName(subQueryForXpath, metaobject.getName(), mainClassName, true);
    	
        if (isAssociationMember)
    	{
	    	// Link the sub query to the main object through the association member
	    	
	    	String mainMetaobjectName = mainMetaobject.getName();
	    	
	        // Links rows of the subquery to the main object: member = mainObject/ID.
	        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(memberName), new SelectorLocation(mainMetaobjectName + "/ID"));
	
	        WhereClause where = subQueryForXpath.getWhere();
	        
	        if (where == null)
	        {
	        	where = new WhereClause();
	        	
	        	subQueryForXpath.setWhere(where);
	
	        	where.addItem(whereTerm);
	        }
	        else
	        {
	        	// With at most one item the term joins the existing clause. With more, both are
	        	// wrapped in a new AND, so the old clause's operator still governs only its own
	        	// items.
	        	if (where.getItems().size() <= 1)
	        	{
	        		where.addItem(whereTerm);
	        	}
	        	else
	        	{
	        		WhereClause newWhere = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
	        		
	        		newWhere.addItem(whereTerm);
	        		
	        		newWhere.addItem(where);
	        		
	        		subQueryForXpath.setWhere(newWhere);
	        	}	
	        }	
    	}	
        
        InternalRetrievalSchema retrievalSchema = new InternalRetrievalSchema();
        
        // Depth -1 is set on the nested mapping's fresh retrieval schema, so it holds no
        // association schemas and adds no association checks.
        retrievalSchema.setAssociationDepth(-1);

        QueryMapperRequest queryMapperRequest = new QueryMapperRequest(queryMapperStore, subQueryForXpath);
        
        queryMapperRequest.setParentQueryMapperStore(queryMapperStore);

        queryMapperRequest.setRetrievalSchema(retrievalSchema);
        
        // Disable security for sub queries
        
        queryMapperRequest.setSecurityDisabled(true);

    	// The nested mapping runs with this store as parent, and its mapped query replaces the
    	// parsed one.
    	subQueryForXpath = QueryMapper.getQueryInstances(queryMapperRequest).getQuery();
    	
        WhereClause where = subQueryForXpath.getWhere();
        
    	// Correlation is added only without an association link; the term goes first when the
    	// clause has at most one item, and otherwise into a new AND.
    	if (!isAssociationMember && canBeSimpleExists)
    	{        	
        	// Notice not part of join clause but where

    		SelectColumn selectColumn = subQueryForXpath.getSelectColumns().get(0).clone(); 
    		
        	// The select column is cloned, so the subquery's select list and the where term do not
        	// share one object.
        	WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, selectColumn, idLocation);
        	
            if (where == null)
            {
            	where = new WhereClause();
            	
            	subQueryForXpath.setWhere(where);

            	where.addItem(whereTerm);
            }
            else
            {
            	if (where.getItems().size() <= 1)
            	{
            		where.getItems().add(0, whereTerm);
            	}
            	else
            	{
            		WhereClause newWhere = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
            		
            		newWhere.addItem(whereTerm);
            		
            		newWhere.addItem(where);
            		
            		subQueryForXpath.setWhere(newWhere);
            	}	
            }	
    	}	
    	
		return subQueryForXpath;
	}

	/**
	 * mainClassName is the real object name and newMainClassName the placeholder. The first from
	 * element named after the placeholder takes the real name, and keeps the placeholder as alias
	 * when replaceAlias is set. Subqueries in the where clause are handled recursively without
	 * alias changes.
	 */
	private void replaceFakedObjectName(SelectQuery selectQuery, String mainClassName, String newMainClassName, boolean replaceAlias)
	{
		FromLocation fromLocation = (FromLocation)selectQuery.getFrom().getElements().get(0);
		
		if (newMainClassName.equals(fromLocation.getName()))
		{
			fromLocation.setName(mainClassName);
			
			if (replaceAlias)
			{
				fromLocation.setAlias(newMainClassName);
			}	
		}
		
        if (selectQuery.getWhere() != null)
        {
        	replaceFakedObjectName(selectQuery.getWhere(), mainClassName, newMainClassName);
        }	
	}
	
	/**
	 * Walks nested clauses and renames the from location of any subquery found on either side of a
	 * term.
	 */
	private void replaceFakedObjectName(WhereClause where, String mainClassName, String newMainClassName)
	{
		for (WhereClauseItem item : where.getItems())
		{
			if (item instanceof WhereClause)
			{
				replaceFakedObjectName((WhereClause)item, mainClassName, newMainClassName);
            }	
            else
            {
            	WhereTerm whereTerm = (WhereTerm)item;
            	
            	if (whereTerm.getLeftElementField() instanceof SubQuery)
            	{
					replaceFakedObjectName(((SubQuery)whereTerm.getLeftElementField()).getQuery(), mainClassName, newMainClassName, false);
            	}	
            	
            	if (whereTerm.getRightElementField() instanceof SubQuery)
            	{
            		replaceFakedObjectName(((SubQuery)whereTerm.getRightElementField()).getQuery(), mainClassName, newMainClassName, false);
            	}	
            }	
		}
	}
		
	public final boolean isConstraintsQuery()
	{
		return isConstraintsQuery;
	}

	/**
	 * Read in getConstraintWhereTerm, so it must be set before the build calls that should merge
	 * constraints.
	 */
	public final void setConstraintsQuery(boolean isConstraintsQuery)
	{
		this.isConstraintsQuery = isConstraintsQuery;
	}

	/**
	 * Switches both build methods to collecting rule lists only.
	 */
	public final void setGetOnlyMetaobjectAccessIds(boolean mustGetOnlyMetaobjectAccessIds)
	{
		this.mustGetOnlyMetaobjectAccessIds = mustGetOnlyMetaobjectAccessIds;
	}

	/**
	 * Read in getConstraintWhereTerm when resolving the id location of each constraint.
	 */
	public final void setHandleIdByCommonHandler(boolean handleIdByCommonHandler)
	{
		this.handleIdByCommonHandler = handleIdByCommonHandler;
	}

}
