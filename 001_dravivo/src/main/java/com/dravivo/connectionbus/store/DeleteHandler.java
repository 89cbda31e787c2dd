/*
 * Turns a batch of objects of one persistable meta object into DELETE data tables for the data
 * store. getDeleteDataTables first builds one ID-keyed table for the meta object and one for each
 * of its super objects. It then puts a row per object into every one of those tables and records
 * the ids in input order. Next it builds one table per association on either side, whose single
 * key column receives the same ids. Schemas are cached in the ConnectionBusCache by meta object
 * name or by an association key, so later handlers reuse and share them.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

public class DeleteHandler {

	private final IContext context;

	private final IMetaObject metaObject;
	private final List<IDravivoObject> values;
	private final ConnectionBusImpl connectionBus;
	private final ConnectionBusCache connectionBusCache;

	private final ICore core;

	public DeleteHandler(IContext context, IMetaObject persistableMetaObject, List<IDravivoObject> dravivoObjectsToDelete, ConnectionBusImpl cb, ICore core) {
		this.context = context;
		this.metaObject = persistableMetaObject;
		this.values = dravivoObjectsToDelete;
		this.connectionBus = cb;
		this.core = core;
		connectionBusCache = this.connectionBus.getConnectionBusCache();
	}

	/**
	 * Object tables come first in the returned list and association tables follow; the ids
	 * collected by fillDeleteObjectDataTables feed the association tables, so that call must run
	 * before getMetaAssociationsDataTables.
	 */
	public List<InternalDataTable> getDeleteDataTables() throws ConnectionBusException {

		List<InternalDataTable> result = getDeleteDataTablesWithTablesOfSuperObjects(this.connectionBus.getDataStore().getMapper(), metaObject);
		// Receives one id per object, in the same order as values.
		List<Long> deletedValues = new ArrayList<>(values.size());
		fillDeleteObjectDataTables(values, result, deletedValues);

		List<InternalDataTable> metaAssociationsDataTables = getMetaAssociationsDataTables(this.metaObject, deletedValues, this.connectionBus.getDataStore().getMapper());
		if(metaAssociationsDataTables != null && ! metaAssociationsDataTables.isEmpty()) {
			List<InternalDataTable> finalDataTable = new ArrayList<>(result);
			finalDataTable.addAll(metaAssociationsDataTables);
			return finalDataTable;
		}
		return result;
	}

	/**
	 * Every object adds one row to every table, so 3 objects and a meta object with one super
	 * object give 2 tables with 3 rows each; column 0 always holds the object id.
	 */
	private void fillDeleteObjectDataTables(List<IDravivoObject> deleteObjects, List<InternalDataTable> deleteDataTables, List<Long> deletedIds) throws ConnectionBusException {

		for(IDravivoObject mo : deleteObjects) {

			long id = mo.getId().toLong();

			deletedIds.add(id);

			for (InternalDataTable tableWithIterator : deleteDataTables) {
				InternalDataRow internalDataRow = tableWithIterator.createRow();
				internalDataRow.setValue(0, id);
				// The version value is written only when optimistic locking is enabled, and only
				// into the table whose meta object is the lock owner.
				if (connectionBus.getConfig().enableOptimisticLocking() && isVersionOwner(tableWithIterator)) {
					// The schema may come from the cache and is shared, so this check keeps the
					// version column from being appended again by later batches; because the
					// schema starts with only the ID column, the appended column lands at index 1,
					// which the setValue below relies on.
					if (!tableWithIterator.getSchema().hasColumn("MxObjectVersion")) {
						String columnName = connectionBus.getDataStore().getMapper().getColumnName(getLockOwner().getModelGUID(), getLockOwner().getName(),
								"MxObjectVersion");
						tableWithIterator.getSchema().addColumn(metaObject.getMetaPrimitive("MxObjectVersion"), "MxObjectVersion", columnName);
					}
					internalDataRow.setValue(1, mo.getMember(this.context, "MxObjectVersion").getValue(this.context));
				}
				tableWithIterator.addRow(internalDataRow);
			}
		}
	}

	/**
	 * Compares the schema's meta object name, which getDeleteDataTable sets on every object table,
	 * with the lock owner's name; a schema without a name yields false.
	 */
	private boolean isVersionOwner(InternalDataTable table) throws ConnectionBusException {
		return table.getSchema().getMetaObjectName().filter(s -> s.equals(getLockOwner().getName())).isPresent();

	}

	/**
	 * Parent of the MxObjectVersion primitive reached from the deleted meta object, which can be
	 * that meta object or one of its super objects.
	 */
	private IMetaObject getLockOwner() {
		return metaObject.getMetaPrimitive("MxObjectVersion").getParent();
	}

	/**
	 * Order is the meta object's own table, then super objects in getSuperObjects order; a null or
	 * empty super list leaves a single table.
	 */
	private List<InternalDataTable> getDeleteDataTablesWithTablesOfSuperObjects(Mapper mapper, IMetaObject mo) throws ConnectionBusException {
		List<InternalDataTable> result = new ArrayList<>();
		result.add(getDeleteDataTable(mapper, mo));
		List<? extends IMetaObject> superTypes = mo.getSuperObjects();
		if(superTypes != null && superTypes.size() > 0) {
			for (IMetaObject superType : superTypes) {
				result.add(getDeleteDataTable(mapper, superType));
			}
		}
		return result;
	}

	private InternalDataTable getDeleteDataTable(Mapper mapper, IMetaObject mo) throws ConnectionBusException {

		// Cached per meta object name; on a miss the schema is built with only the ID column and
		// stored, so every later delete for that name shares it, including a version column
		// appended afterwards.
		InternalDataTableSchema returnTableWE = connectionBusCache.getDeleteDataTableSchema(mo.getName());
		if(returnTableWE == null) {
			String tableName = mapper.getTableName(mo);
			returnTableWE = new InternalDataTableSchema(tableName);
			returnTableWE.setMetaObjectName(mo.getName());
			returnTableWE.addColumn(mapper.getColumnName(mo.getModelGUID(), mo.getName(), ConnectionBusConstants.ID));
			connectionBusCache.addDeleteTableSchema(mo.getName(), returnTableWE);
		}

		// Each call wraps the shared schema in a new DELETE table, so each handler adds rows to
		// its own table object.
		return new InternalDataTable(returnTableWE, StoreType.DELETE);
	}

	/**
	 * Associations listed as parent associations of the meta object use isChildObj false, those
	 * found on the child side use true, and the two sides get different cache keys in
	 * createDataTable.
	 */
	private List<InternalDataTable> getMetaAssociationsDataTables(IMetaObject child, List<Long> deletedIds, Mapper mapper) throws ConnectionBusException {
		List<InternalDataTable> ret = new ArrayList<>();

		for(IMetaAssociation meta : child.getMetaAssociationsParent()) {
			addMetaAssociationDataTable(mapper, ret, child, meta, deletedIds, false);
		}

		for(IMetaAssociation meta : DomainModelUtil.getMetaAssociationsOnChild(child)) {
			addMetaAssociationDataTable(mapper, ret, child, meta, deletedIds, true);
		}

		return ret;
	}

	/**
	 * On the child side the mapper is built from the association's own parent, otherwise from the
	 * deleted meta object; the two system associations in the check below get no table.
	 */
	private void addMetaAssociationDataTable(Mapper mapper, List<InternalDataTable> ret, IMetaObject child, IMetaAssociation meta, List<Long> deletedIds, boolean isChildObj) throws ConnectionBusException {
		String metaName = meta.getName();
		// In case the associationName is System.changedBy or System.owner let's skip it.
		if (!"System.changedBy".equals(metaName) && !"System.owner".equals(metaName)) {
			AssociationMapper map;
			if(isChildObj) {
				map = new AssociationMapper(mapper, meta, meta.getParent());
			} else {
				map = new AssociationMapper(mapper, meta, child);
			}
			ret.add(createDataTable(meta, map, isChildObj, deletedIds, mapper));
		}
	}

	private InternalDataTable createDataTable(IMetaAssociation meta, AssociationMapper map, boolean isChild, List<Long> deletedValues, Mapper mapper) throws ConnectionBusException {

		// Key is the association name, '&', then either "@" plus the child name or the parent
		// name; for an association A between P and C this yields "A&P" for the parent side and
		// "A&@C" for the child side, keeping their schemas apart.
		String cacheKey = meta.getName() + '&' + (isChild ? "@" + map.getChild().getName() : map.getParent().getName());
		InternalDataTableSchema returnTableWE = connectionBusCache.getDeleteDataTableSchema(cacheKey);

		if(returnTableWE == null) {
			// not in cache, must create and add to cache
			String tableName = mapper.getTableName(meta);

			returnTableWE = new InternalDataTableSchema(tableName);

			// The one key column is the child column when the deleted objects are on the child
			// side, otherwise the parent column.
			String key = isChild ? map.getChildColumnName() : map.getParentColumnName();
			returnTableWE.addColumn(key, true);
			connectionBusCache.addDeleteTableSchema(cacheKey, returnTableWE);
		}
		InternalDataTable table = new InternalDataTable(returnTableWE, StoreType.DELETE);

		int len = deletedValues.size();
		// One row per deleted id, in collection order; an empty id list gives a table with no
		// rows.
		for(int i = 0; i != len; i++) {
			Long entry = deletedValues.get(i);
			InternalDataRow idr = table.createRow();
			idr.setValue(0, entry);
			table.addRow(idr);
		}

		return table;
	}

}
