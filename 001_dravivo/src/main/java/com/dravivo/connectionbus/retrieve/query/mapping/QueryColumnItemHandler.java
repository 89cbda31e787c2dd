/*
 * Turns a selector path used in a query term into a ColumnDefinition for the mapped query.
 * handleQueryWhereTermLocation first looks for a select column with the term's unique name in the
 * mapper store and then its parent stores. If none is found, or the term is the id,
 * mapSelectorLocation resolves the path against from locations: the main from, an alias from this
 * or a parent store, or a join for longer paths that is found or added to the original query.
 * createColumnDefinition then picks the id, primitive, system association, submetaobjectname or
 * association column. New joins change the store's from-location map and the original query's join
 * clause.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

import java.util.Iterator;
import java.util.Map;

public class QueryColumnItemHandler {

	/**
	 * Returns null only when mapSelectorLocation does, and throws its exceptions for unknown
	 * aliases or associations.
	 */
	public static ColumnDefinition handleQueryWhereTermLocation(IQueryMapperStore mapperStore, SelectorLocation term,
			JoinOperator.JoinOperatorType operatorType) {
		IQueryMapperStore queryMapperStore = mapperStore;
		SelectColumn sc = mapperStore.getSelectColumn(term.getUniqueName());
		// check parent store
		if (sc == null) {
			boolean foundParent = false;
			// Climbs the parent chain until a store holds the column; afterwards queryMapperStore
			// is that store, or the topmost store when none matched.
			do {
				if (queryMapperStore.getParentQueryMapperStore() == null)
					break;
				queryMapperStore = queryMapperStore.getParentQueryMapperStore();
				sc = queryMapperStore.getSelectColumn(term.getUniqueName());
				foundParent = (sc != null);
			} while (!foundParent);
		}
		ColumnDefinition columnDef = null;
		// The id term is always resolved through the from locations, even when a select column
		// with that name exists.
		if (sc == null || ConnectionBusConstants.ID.equalsIgnoreCase(term.getUniqueName())) {
			columnDef = mapSelectorLocation(mapperStore, term, operatorType);
		} else {
			SelectColumn selector = null;
			// A matched DsSelectorLocation, or an aggregate wrapping one, is reused as is; any
			// other select column is replaced by a fresh DsSelectorLocation built from the term's
			// name, alias and security column names.
			if (sc instanceof DsSelectorLocation) {
				selector = sc;
			} else if (sc instanceof AggregateExpr && ((AggregateExpr) sc).getExpr() instanceof DsSelectorLocation) {
				selector = sc;
			} else {
				selector = new DsSelectorLocation(term.getName(), term.getAlias());
				((SelectorLocation) selector).setSecurityColumnNames(term.getSecurityColumnNames());
			}
			columnDef = new ColumnDefinition(selector, null);
			// Records the store where the column was found, which can be a parent of mapperStore.
			columnDef.setQueryMapperStore(queryMapperStore);
		}
		// Copies the term's operator type onto the resolved location; the null check covers an
		// unmapped '?' main from.
		if (columnDef != null && term.getOperatorType() != null) {
			columnDef.getLocation().setOperatorType(term.getOperatorType());
		}
		return columnDef;
	}
	
	/**
	 * Resolves the path by its element count and sets joinsAdded only for paths of three or more
	 * elements, whose prefix needed a join.
	 */
	private static ColumnDefinition mapSelectorLocation(IQueryMapperStore mapperStore, SelectorLocation location, JoinOperator.JoinOperatorType operatorType) {
        IQueryMapperStore tempStore = mapperStore;
        Map<String, MetaObjectInfo> originalQueryFromLocations = tempStore.getOriginalQueryFromLocations();
        String partName = location.getLastElement();
        MetaObjectInfo moInfo;
        FromLocation fromLocation;
        boolean linkedColumn = false;
        switch (location.size()) {
            case 1:
                // A single element is an attribute of the main from element, looked up in the
                // original from locations by its unique name.
                fromLocation = (FromLocation) tempStore.getMainFromClauseElement();
                moInfo = originalQueryFromLocations.get(fromLocation.getUniqueName());
                // Unmapped '?' locations yield no column.
                if (fromLocation.getName().equals("?")) {
                    return null;
                }
                break;
            case 2:
                // If the split of the location consists of 2 elements, it can be
                // an association with an existing from, or a primitive attribute
                // of an existing from location.
                String firstPart = location.getFirstElement();
                moInfo = originalQueryFromLocations.get(firstPart);
                // If the alias was not found in the current query mapper store, another
                // iteration can be done on the parent query mapper store, if it exists.
                if (moInfo == null) {
                    // Stops at the first store that knows the alias; if the root is reached
                    // without a match, the alias is invalid and an exception is thrown.
                    boolean aliasFound = false;
                    do {
                        if (tempStore.getParentQueryMapperStore() == null)
                            break;
                        // set the parent store to the temp store and get the object info
                        // from the perspective of that store.
                        tempStore = tempStore.getParentQueryMapperStore();
                        moInfo = tempStore.getOriginalQueryFromLocations().get(firstPart);
                        aliasFound = (moInfo != null);
                    } while (!aliasFound);
                    if (!aliasFound) {
                        throw new ConnectionBusRuntimeException("Object name '" + firstPart
                                + "' doesn't refer to a valid from location.");
                    }
                }
                // use the from location already set up.
                fromLocation = moInfo.getFromLocation();
                break;
            default:
                // Cuts the last element and the separator before it, e.g. "a/b/c/Attr" with
                // partName "Attr" gives index 6 - 1 = 5 and prefix "a/b/c".
                int endIndexFrom = location.getName().lastIndexOf(partName) - 1;
                fromLocation = getExistingOrCreateJoinLocation(tempStore, operatorType, location.getName().substring(0, endIndexFrom));
                moInfo = originalQueryFromLocations.get(fromLocation.getUniqueName());
                linkedColumn = true;
        }
        // Guards the join path, whose result comes from getExistingOrCreateJoinLocation.
        if (fromLocation == null) {
            throw new ConnectionBusRuntimeException("Error on finding meta object of location " + location.getName());
        }

        ColumnDefinition columnDef = createColumnDefinition(tempStore, moInfo, fromLocation, partName);
        columnDef.setJoinsAdded(linkedColumn);
        return columnDef;
    }
	
    /**
     * When an existing join covers only the start of fromPart, the rest is rewritten relative to
     * that join's alias and resolved again. E.g. fromPart "a/b/c" with a join named "a/b" aliased
     * "j1b" recurses with "j1b" + "/c". This repeats until a join covers the whole path or a new
     * join is added.
     */
    private static FromLocation getExistingOrCreateJoinLocation(IQueryMapperStore mapperStore, JoinOperator.JoinOperatorType operatorType,
            String fromPart) {
        FromLocation ret = getExistingJoinLocation(mapperStore, fromPart);
        if (ret == null) {
            ret = createNewUnmappedJoinClause(mapperStore, mapperStore.getOriginalQuery(), fromPart, operatorType);
        } else {
            if (fromPart.length() > ret.getName().length()) {
                ret = getExistingOrCreateJoinLocation(mapperStore, operatorType, ret.getAlias() + fromPart.substring(ret.getName().length()));
            }
        }
        return ret;
    }
    
    private static ColumnDefinition createColumnDefinition(IQueryMapperStore mapperStore, MetaObjectInfo moInfo, FromLocation fromLocation,
            String partName) {
        ColumnDefinition colDef;
        // The id is matched case-insensitively and handled before any meta-object lookup.
        if (partName.equalsIgnoreCase(ConnectionBusConstants.ID)) {
            colDef = createIdColumnDefinition(mapperStore, moInfo);
        } else {
            IMetaObject mo = moInfo.getMetaObject();

            // MetaPrimitive
            IMetaPrimitive primitive = mo.getMetaPrimitive(partName);
            ColumnCreator colCreator = new ColumnCreator(mapperStore, fromLocation, mo);
            if (primitive != null) {
                // Marks the object info as used for attributes, as the system association and
                // submetaobjectname branches also do.
                moInfo.setUsedForAttributes();

                colDef = colCreator.create(mapperStore, new MetaColumn(primitive), false);
            } else if (partName.equals("System.owner") || partName.equals("System.changedBy")) {
                // MetaAssociationParent
                colDef = createSystemAssociationColumnDefinition(mapperStore, moInfo, partName, colCreator);
            } else if (partName.equalsIgnoreCase("submetaobjectname")) {
                // Submetaobject name function.
                colDef = createSubmetaobjectNameColumnDefinition(mapperStore, moInfo, partName, colCreator);
            } else {
                // Any other name is taken as an association, optionally prefixed with '@'.
                colDef = createAssociationColumnDefinition(mo, partName, colCreator, fromLocation);
            }
        }
        return colDef;

    }
    
    /**
     * Uses the object's id location, gives it security column info whose from alias is the mapped
     * object name, and registers it with the store as an id reference.
     */
    private static ColumnDefinition createIdColumnDefinition(IQueryMapperStore mapperStore, MetaObjectInfo moInfo) {
        DsSelectorLocation idLocation = moInfo.getIdLocation();
        SelectColumnInfo colInfo = new SelectColumnInfo(moInfo.getMetaObject());
        colInfo.setFromAlias(moInfo.getMappedObjectName());
        idLocation.setSecurityColumnNames(colInfo);

        mapperStore.addIdReference(idLocation);

        ColumnDefinition colDef = new ColumnDefinition(idLocation, null);
        colDef.setIdLocation(true);
        return colDef;
    }
    
    private static ColumnDefinition createSystemAssociationColumnDefinition(IQueryMapperStore mapperStore, MetaObjectInfo moInfo,
            String partName, ColumnCreator colCreator) {
        moInfo.setUsedForAttributes();
        IMetaObject mo = moInfo.getMetaObject();
        // System associations are looked up on the topmost super object of the hierarchy.
        while (mo.getSuperObject() != null)
            mo = mo.getSuperObject();
        IMetaAssociation assocParent = mo.getMetaAssociationParent(partName);
        ColumnDefinition colDef = colCreator.create(mapperStore, new MetaColumn(assocParent), false);
        colDef.setIdLocation(true);
        return colDef;
    }
    
    private static ColumnDefinition createSubmetaobjectNameColumnDefinition(IQueryMapperStore mapperStore, MetaObjectInfo moInfo,
            String partName, ColumnCreator colCreator) {
        moInfo.setUsedForAttributes();
        IMetaObject mo = moInfo.getMetaObject();
        // An object without sub objects is replaced by its topmost super object; one with sub
        // objects is used itself. The resulting location is then opened to all via setAccessToAll.
        if (mo.getSubObjects().size() == 0) {
            while (mo.getSuperObject() != null)
                mo = mo.getSuperObject();
        }
        ColumnDefinition colDef = colCreator.create(mapperStore, new MetaColumn(mo, partName), false);
        ((SelectorLocation) colDef.getLocation()).setAccessToAll();
        return colDef;
    }
    
    private static ColumnDefinition createAssociationColumnDefinition(IMetaObject mo, String partName, ColumnCreator colCreator,
            FromLocation fromLocation) {
        String assocName = partName;
        boolean isParent;
        // A leading '@' selects the parent side and is stripped before lookup, though the error
        // message still shows partName with it.
        if (assocName.startsWith("@")) {
            isParent = true;
            assocName = assocName.substring(1);
        } else
            isParent = false;
        IMetaAssociation assoc = DomainModelUtil.getMetaAssociation(mo, assocName);
        if (assoc == null) {
            throw new ConnectionBusRuntimeException("Entity '" + mo.getName() + "' doesn't contain association '"
                    + partName + "'. Entity is used in path '" + fromLocation.getName() + "'.");
        }
        // Association columns are flagged as id locations, like system association columns.
        ColumnDefinition colDef = colCreator.create(assoc, isParent);
        colDef.setIdLocation(true);
        return colDef;
    }
    
    private static FromLocation createNewUnmappedJoinClause(IQueryMapperStore mapperStore, SelectQuery originalQuery,
    		String fromPart, JoinOperator.JoinOperatorType operatorType) {
        // Builds the alias from 'j', a store-unique id and the last path element, e.g. id 3 and
        // path "a/b" give "j3b", then passes it through the mapper's getDatabaseName.
        FromLocation location = new FromLocation(fromPart);
        StringBuilder name = new StringBuilder();
        name.append('j');
        name.append(mapperStore.getNewUniqueId());
        name.append(location.getLastElement());
        String n = mapperStore.getMapper().getDatabaseName(name.toString());
        location.setAlias(n);
        JoinClauseElement joinClause = new JoinClauseElement(operatorType);
        joinClause.setFromLocation(location);
        // Registers the new location in the store and adds its join to the original query, so
        // later lookups of the same path find and reuse it.
        mapperStore.putOriginalQueryFromLocation(location.getUniqueName(), location);
        originalQuery.addJoin(joinClause);
        return location;
    }
    
    private static FromLocation getExistingJoinLocation(IQueryMapperStore mapperStore, String fromPart) {
        FromLocation ret = null;
        // Scans the joins in order and returns the first reusable one; locations with a null name
        // are skipped.
        JoinClause joinClause = mapperStore.getOriginalQuery().getJoin();
        if (joinClause != null && joinClause.size() > 0) {

            for (JoinClauseElement clause : joinClause.getElements()) {
                FromLocation loc = clause.getFromLocation();

                if (loc.getName() != null && doesPartOfJoinPathExist(clause, fromPart)) {
                    ret = loc;
                    break;
                }
            }
        }
        return ret;
    }
    
    /*
     * A join can be reused when its from-location name is a prefix of the
     * requested join path (followed by '/') and it has no where clause.
     */
    private static boolean doesPartOfJoinPathExist(JoinClauseElement clause, String joinPath) {
        // Appending '/' to both sides keeps "ab" from matching "abc": "abc/" does not start with
        // "ab/", while "a/b/c/" starts with "a/b/".
        return (joinPath + '/').startsWith(clause.getFromLocation().getName() + '/') && clause.getWhereClause() == null;
    }
}
