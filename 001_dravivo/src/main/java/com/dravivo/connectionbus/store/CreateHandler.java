/*
 * Builds the in-memory data tables a create of several objects of one type writes to the data
 * store. At each type level it makes a CREATE table with one row per object, plus per-association
 * DELETE and CREATE link tables, then recurses into the super type. Ancestor tables are put in
 * front, so the most general type comes first. Table schemas for rows and link tables are cached
 * in the connection bus cache, keyed by type name or by "association&type". The object collection,
 * created type and context are fixed at construction and used by every step.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoBinaryDatabase;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CreateHandler {

	/**
	 * The created type. At every level it names the entity type column and builds the association
	 * mappers and link-table schemas, even while tables for a super type are being filled.
	 */
	private final IMetaObject metaObject;
	private final Collection<IDravivoObject> values;
	private final ConnectionBusImpl connectionBus;
	private final ConnectionBusCache connectionBusCache;
	private final IContext context;
	private final ICore core;

	public CreateHandler(IContext context, IMetaObject metaObject, Collection<IDravivoObject> values, ConnectionBusImpl connectionBus) {
		this.metaObject = metaObject;
		this.values = values;
		this.connectionBus = connectionBus;
		this.core = connectionBus.getCore();
		this.connectionBusCache = connectionBus.getConnectionBusCache();
		this.context = context;
	}

	/**
	 * Starts at the created type, which is also passed as the root for all recursive levels.
	 */
	public List<InternalDataTable> getCreateDataTables() throws ConnectionBusException {
		return this.addCreateDataTable(metaObject, metaObject, values, connectionBus.getDataStore().getMapper());
	}

	/**
	 * 
	 * @param rootObject
	 * @param currentMetaObject
	 * @param currentDravivoObjectCollection
	 * @param mapper
	 * @return a list of datatables for an entity creation
	 * @throws ConnectionBusException
	 */
	private List<InternalDataTable> addCreateDataTable(IMetaObject rootObject, IMetaObject currentMetaObject, Collection<IDravivoObject> currentDravivoObjectCollection,
			Mapper mapper) throws ConnectionBusException {
		// Fills one row per object before any association handling.
		InternalDataTable createsDataTable = this.getEmptyCreateDataTable(mapper, currentMetaObject);
		this.fillDataTable(mapper, rootObject, createsDataTable, currentDravivoObjectCollection);

		List<InternalDataTable> allDataTables = new ArrayList<InternalDataTable>();
		allDataTables.add(createsDataTable);

		// Create tables for associations
		List<AssociationDataTableInfo> associationDataInfos = this.getEmptyCreateAssociationsDataTableInfos(currentMetaObject);
		// Null means the level declares no parent associations. An empty list means all of them
		// were system associations.
		if ((associationDataInfos != null) && (associationDataInfos.size() > 0)) {
			// The association tables are created lazily inside fillDataTables. With an empty
			// object collection they stay null, and a table can also end up with no rows. Only
			// non-empty tables are kept, in the order deletes, reversed deletes, creates for each
			// association.
			this.fillDataTables(mapper, associationDataInfos, currentDravivoObjectCollection);
			for (AssociationDataTableInfo associationDataInfo : associationDataInfos) {
				InternalDataTable d = associationDataInfo.getDeletesDataTable();
				InternalDataTable r = associationDataInfo.getReversedDeletesDataTable();
				InternalDataTable c = associationDataInfo.getCreatesDataTable();
				if (d != null && d.getRowCount() > 0) {
					allDataTables.add(d);
				}
				if (r != null && r.getRowCount() > 0) {
					allDataTables.add(r);
				}
				if (c != null && c.getRowCount() > 0) {
					allDataTables.add(c);
				}
			}
		}

		IMetaObject parentMetaObject = currentMetaObject.getSuperObject();
		// if there is a parent, add that to list as well. Add it at the beginning
		if (parentMetaObject != null) {
			// Example: for C extends B extends A, the result is A's tables, then B's, then C's.
			// Each recursion prepends the whole ancestor chain.
			allDataTables.addAll(0, this.addCreateDataTable(rootObject, parentMetaObject, currentDravivoObjectCollection, mapper));
		}

		return allDataTables;
	}

	/**
	 * Rows follow the schema's column order. The first column is always the id column, because
	 * getEmptyCreateDataTable adds it first.
	 */
	private void fillDataTable(Mapper mapper, IMetaObject rootObject, InternalDataTable dataTable, Collection<IDravivoObject> dravivoObjects) {
		for (IDravivoObject dravivoObject : dravivoObjects) {
			List<InternalDataColumnSchema> columnSchemas = dataTable.getSchema().getColumnSchemas();
			InternalDataRow row = dataTable.createRow();
			boolean first = true;
			for (InternalDataColumnSchema columnSchema : columnSchemas) {
				// Only the first column receives the object id. After that, first is false for all
				// later columns.
				Object value = decideDataValue(first, dravivoObject, mapper, rootObject, columnSchema);
				row.setValue(columnSchema, value);
				first = false;
			}
			dataTable.addRow(row);
		}

	}

	/**
	 * The checks run in a fixed order: id column, entity type column, non-database binaries, null
	 * values, reference columns, then primitive conversion.
	 */
	private Object decideDataValue(boolean first, IDravivoObject dravivoObject, Mapper mapper, IMetaObject metaObject, InternalDataColumnSchema columnSchema) {
		String columnName = columnSchema.getName();
		if (first) {
			return dravivoObject.getId().toLong();
		}

		// The entity type column receives the root type's name, so each ancestor row records the
		// concrete type being created.
		if (columnName.equals(mapper.getMappedSubMetaObjectNameColumnName())) {
			return metaObject.getName();
		}

		IDravivoObjectMember<?> member = dravivoObject.getMember(context, columnName);
		// Binaries not stored in the database get a null column value here. DravivoBinaryDatabase
		// members fall through and are converted below.
		if (member instanceof DravivoBinary && !(member instanceof DravivoBinaryDatabase)) {
			return null;
		}

		Object value = dravivoObject.getValue(context, columnName);
		// A null value is stored as null. The only exception is an auto-number attribute whose
		// member reports NOT_SET, which throws instead.
		if (value == null) {
			if (columnSchema.getMetaPrimitive() != null) {
				boolean isAutoNumber = IMetaPrimitive.PrimitiveType.AutoNumber.equals(columnSchema.getMetaPrimitive().getType());
				IDravivoObjectMember.MemberValueState memberValueState = member.getMemberValueState(context);
				boolean isNotSet = IDravivoObjectMember.MemberValueState.NOT_SET.equals(memberValueState);
				if (isAutoNumber && isNotSet) {
					throw new ConnectionBusRuntimeException(
							String
									.format("Value of auto-number attribute '%s' not available, could be caused by insufficient access rights to serialize the dravivo object to the client. Either give the current user role read rights on this attribute or commit the object before it's returned to the client.",
											columnName));
				}
			}
			return null;
		}

		// Columns without a meta primitive are the System.owner and System.changedBy columns.
		// Their value is an identifier stored as its long form.
		if (columnSchema.getMetaPrimitive() == null) {
			return ((IDravivoIdentifier) value).toLong();
		}

		return decideDataValueForPrimitive(member, columnName, columnSchema.getMetaPrimitive().getType(), value);
	}

	/**
	 * DateTime becomes a java.sql.Timestamp with the same milliseconds. Decimal is rounded by the
	 * bus's decimal rounder for this column name. Every other type is returned unchanged.
	 */
	private Object decideDataValueForPrimitive(IDravivoObjectMember<?> member, String columnName, IMetaPrimitive.PrimitiveType primitiveType, Object value) {
		switch (primitiveType) {
			case DateTime:
				return new Timestamp(((Date) value).getTime());
			case Binary:
				DravivoBinary binary = (DravivoBinary) member;
				// With a positive length, the member's stream is wrapped with that fixed length. A
				// length of zero or less returns the raw value.
				if (binary.getLength() > 0) {
					InputStream m = (InputStream) binary.getValue(context);
					return new FixedInputStream(m, binary.getLength());
				} else
					return value;
			case Decimal:
				BigDecimal d = (BigDecimal) value;
				return connectionBus.getDecimalRounder().round(d, columnName);
			default:
				return value;
		}
	}

	/**
	 * Loops objects in the outer loop and associations in the inner loop. Each association info
	 * keeps its tables across objects, so one table collects rows for every object.
	 */
	private void fillDataTables(Mapper mapper, List<AssociationDataTableInfo> associationDataInfos, Collection<IDravivoObject> dravivoObjects)
			throws ConnectionBusException {
		for (IDravivoObject dravivoObject : dravivoObjects) {
			for (AssociationDataTableInfo associationDataInfo : associationDataInfos) {
				IMetaAssociation association = associationDataInfo.getMetaAssociation();
				String lParentName = mapper.getTableName(association);
				AssociationMapper associationMapper = new AssociationMapper(mapper, association, this.metaObject);
				InternalDataTable lReversedDeletesTable = null;
				InternalDataTable lDeletesTable;
				InternalDataTable lCreatesTable;
				long lParentID;

				// The creates table is made even when the reference turns out to be null, which is
				// why empty tables are filtered later.
				lCreatesTable = this.getOrCreateCreatesAssociationsDataTable(mapper, associationDataInfo, this.metaObject);

				String memberName = association.getName();
				IDravivoObjectMember<?> lObjectMember = dravivoObject.getMember(context, memberName);

				lParentID = dravivoObject.getId().toLong();

				// A single reference gets a deletes table with only the parent column, so its rows
				// clear any existing link of that parent. When both sides own the association, a
				// reversed deletes table keyed on the child side is added.
				if (lObjectMember instanceof DravivoObjectReference) {
					lDeletesTable = this.getOrCreateDeletesDataTable(associationDataInfo, lParentName, associationMapper, true);
					if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
						// Maps the association from the child's side, so its parent column is the
						// child column of the forward mapping.
						AssociationMapper lReverseAssociationMapper = new AssociationMapper(mapper, association, associationMapper.getChild(), false);

						lReversedDeletesTable = this.getOrCreateReversedDeletesDataTable(associationDataInfo, lParentName, lReverseAssociationMapper, true);
					}

					DravivoObjectReference lRef = (DravivoObjectReference) lObjectMember;

					IDravivoIdentifier lChildID = (IDravivoIdentifier) lRef.getValue(context);

					// null values do not require maintenance tasks
					if (lChildID != null) {

						// Passing false makes delete rows carry only the parent id. Example:
						// parent 10, child 20 gives deletes [10], reversed [20], creates [10, 20].
						this.addAssociationDataRows(lDeletesTable, lReversedDeletesTable, lCreatesTable, lParentID, lChildID, false);
					}
				}

				else if (lObjectMember instanceof DravivoObjectReferenceSet) {
					// A reference set gets a deletes table with both columns, so only the exact
					// pairs about to be inserted are removed. Only added ids produce rows.
					lDeletesTable = this.getOrCreateDeletesDataTable(associationDataInfo, lParentName, associationMapper, false);

					Set<IDravivoIdentifier> addedIdSet = ((DravivoObjectReferenceSet) lObjectMember).getAddedIds();

					for (IDravivoIdentifier addedIdentifier : addedIdSet) {
						this.addAssociationDataRows(lDeletesTable, null, lCreatesTable, lParentID, addedIdentifier, true);
					}
				} else {
					// Any other member type stops the whole create with a runtime exception.
					throw new ConnectionBusRuntimeException("Associations of type '" + lObjectMember.getClass() + "' aren't supported.");
				}
			}
		}
	}

	/**
	 * Example for a set: parent 10 with added id 20 gives a delete row [10, 20] and a create row
	 * [10, 20].
	 */
	private void addAssociationDataRows(InternalDataTable deletesDataTable, InternalDataTable reversedDeletesDataTable, InternalDataTable createsDataTable, long parentID,
			IDravivoIdentifier otherId, boolean deleteRowsHaveChildID) {
		long childID = otherId.toLong();
		addDeleteAssociationDataRow(deletesDataTable, parentID, childID, deleteRowsHaveChildID);
		if (reversedDeletesDataTable != null) {
			// The -1 child is never written, because a reversed table is passed only with
			// deleteRowsHaveChildID false. Its rows then hold just the child id in column 0.
			addDeleteAssociationDataRow(reversedDeletesDataTable, childID, -1L, deleteRowsHaveChildID);
		}
		addCreateAssociationDataRow(createsDataTable, parentID, childID);
	}

	private void addDeleteAssociationDataRow(InternalDataTable deletesDataTable, long parentID, long childID, boolean hasChildColumn) {
		InternalDataRow deleteRow = deletesDataTable.createRow();
		deletesDataTable.addRow(deleteRow);
		// Column 0 is the parent and column 1 the child, matching the order in which
		// createDeletesDataTable and getEmptyCreatesAssociationsDataTable add them.
		deleteRow.setValue(0, parentID);
		if (hasChildColumn) {
			deleteRow.setValue(1, childID);
		}
	}

	private void addCreateAssociationDataRow(InternalDataTable createsDataTable, long parentID, long childID) {
		InternalDataRow createRow = createsDataTable.createRow();
		createsDataTable.addRow(createRow);
		createRow.setValue(0, parentID);
		createRow.setValue(1, childID);
	}

	/**
	 * The schema is cached by type name, but each call returns a new table over that shared
	 * schema. Column order is: id; owner and changedBy only on types without a super type; the
	 * entity type column when sub types exist; then the declared non-virtual primitives.
	 */
	private InternalDataTable getEmptyCreateDataTable(Mapper mapper, IMetaObject metaObject) throws ConnectionBusException {
		InternalDataTableSchema tableSchema = connectionBusCache.getCreateDataTableSchema(metaObject.getName());

		if (tableSchema == null) {
			tableSchema = new InternalDataTableSchema(metaObject.getName());
			tableSchema.setDataStoreName(mapper.getTableName(metaObject));
			String idColumnName = mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(), ConnectionBusConstants.ID);
			tableSchema.addColumn(idColumnName, true);
			if (metaObject.getSuperObject() == null) {
				if (metaObject.hasOwnerAttr()) {
					tableSchema.addColumn("System.owner");
				}
				if (metaObject.hasChangedByAttr())
					tableSchema.addColumn("System.changedBy");
			}

			/*
			 * New entity type column
			 */
			if (metaObject.getSubObjects().size() > 0) {
				tableSchema.addColumn(mapper.getMappedSubMetaObjectNameColumnName());
			}
			for (com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive metaPrimitive : metaObject.getNonVirtualDeclaredMetaPrimitives()) {
				if (com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType())
						&& metaObject.isFileDocument() && "Contents".equals(metaPrimitive.getName())) {
					// file document contents get no column in this table
				} else {
					tableSchema.addColumn(metaPrimitive);
				}
			}

			// Only the id column and the entity type column keep their names. Every other column
			// gets its data store name from the mapper.
			for (InternalDataColumnSchema dataColumnSchema : tableSchema.getColumnSchemas()) {
				String columnName = dataColumnSchema.getName();
				if (!columnName.equals(idColumnName) && !columnName.equals(mapper.getMappedSubMetaObjectNameColumnName())) {
					dataColumnSchema.setDataStoreName(mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(), columnName));
				}
			}
			// add it to cache
			connectionBusCache.addCreateTableSchema(metaObject.getName(), tableSchema);
		}

		// The table starts empty, and fillDataTable adds the rows.
		return new InternalDataTable(tableSchema, StoreType.CREATE);
	}

	/**
	 * System.owner and System.changedBy are skipped because their values are written as columns of
	 * the main table.
	 */
	private List<AssociationDataTableInfo> getEmptyCreateAssociationsDataTableInfos(IMetaObject metaObject) {
		List<AssociationDataTableInfo> result;

		Collection<IMetaAssociation> parentAssociations = metaObject.getDeclaredMetaAssociationsParent();
		if ((parentAssociations != null) && (parentAssociations.size() > 0)) {
			result = new ArrayList<AssociationDataTableInfo>(parentAssociations.size());
			for (IMetaAssociation association : parentAssociations) {
				// skipping system members
				String associationName = association.getName();
				if (associationName.equals("System.changedBy") || (associationName.equals("System.owner"))) {
					continue;
				}

				AssociationDataTableInfo associationDataInfo = new AssociationDataTableInfo(association);
				result.add(associationDataInfo);
			}
		} else {
			result = null;
		}
		return result;
	}

	private InternalDataTable getOrCreateCreatesAssociationsDataTable(Mapper mapper, AssociationDataTableInfo associationDataInfo, IMetaObject metaObject)
			throws ConnectionBusException {
		InternalDataTable result = associationDataInfo.getCreatesDataTable();
		if (result == null) {
			result = getEmptyCreatesAssociationsDataTable(mapper, associationDataInfo.getMetaAssociation(), metaObject);
			associationDataInfo.setCreatesDataTable(result);
		}
		return result;
	}

	protected InternalDataTable getEmptyCreatesAssociationsDataTable(Mapper mapper, IMetaAssociation association, IMetaObject metaObject) throws ConnectionBusException {

		AssociationMapper associationMapper = new AssociationMapper(mapper, association, metaObject);

		// Example: association "A_B" created for type "A" gives the key "A_B&A". The same
		// association therefore gets a separate cached schema per created type.
		String cacheKey = association.getName() + '&' + metaObject.getName();
		InternalDataTableSchema schema = connectionBusCache.getCreateDataTableSchema(cacheKey);

		if (schema == null) {
			schema = new InternalDataTableSchema(association.getName());
			schema.setDataStoreName(mapper.getTableName(association));
			schema.addColumn(associationMapper.getParentColumnName());
			schema.addColumn(associationMapper.getChildColumnName());
			connectionBusCache.addCreateTableSchema(cacheKey, schema);
		}

		return new InternalDataTable(schema, StoreType.CREATE);
	}

	/**
	 * The first object that reaches an association decides the table's shape. Later objects reuse
	 * it whatever useParentIdOnly they pass.
	 */
	private InternalDataTable getOrCreateDeletesDataTable(AssociationDataTableInfo associationDataInfo, String dataStoreName, AssociationMapper associationMapper,
			boolean useParentIdOnly) throws ConnectionBusException {
		InternalDataTable result = associationDataInfo.getDeletesDataTable();
		if (result == null) {
			result = createDeletesDataTable(dataStoreName, associationMapper, useParentIdOnly);
			associationDataInfo.setDeletesDataTable(result);
		}
		return result;
	}

	private InternalDataTable getOrCreateReversedDeletesDataTable(AssociationDataTableInfo associationDataInfo, String dataStoreName, AssociationMapper associationMapper,
			boolean useParentIdOnly) throws ConnectionBusException {
		InternalDataTable result = associationDataInfo.getReversedDeletesDataTable();
		if (result == null) {
			result = createDeletesDataTable(dataStoreName, associationMapper, useParentIdOnly);
			associationDataInfo.setReverseDeletesDataTable(result);
		}
		return result;
	}

	/**
	 * Unlike the create schemas, delete schemas are not cached and are rebuilt for each
	 * association info.
	 */
	private InternalDataTable createDeletesDataTable(String dataStoreName, AssociationMapper associationMapper, boolean useParentIdOnly) throws ConnectionBusException {
		InternalDataTableSchema schema = new InternalDataTableSchema(dataStoreName);
		schema.addColumn(associationMapper.getParentColumnName());
		if (!useParentIdOnly) {
			schema.addColumn(associationMapper.getChildColumnName());
		}
		return new InternalDataTable(schema, StoreType.DELETE);
	}

	/**
	 * Holds the lazily created tables of one association at one type level. Each is null until the
	 * first object needs it.
	 */
	class AssociationDataTableInfo {
		public AssociationDataTableInfo(IMetaAssociation metaAssociation) {
			this.metaAssociation = metaAssociation;
		}

		private final IMetaAssociation metaAssociation;
		private InternalDataTable createsDataTable;
		private InternalDataTable deletesDataTable;
		private InternalDataTable reversedDeletesDataTable;

		public final IMetaAssociation getMetaAssociation() {
			return metaAssociation;
		}

		public final InternalDataTable getCreatesDataTable() {
			return createsDataTable;
		}

		public void setCreatesDataTable(InternalDataTable createsDataTable) {
			this.createsDataTable = createsDataTable;
		}

		public InternalDataTable getDeletesDataTable() {
			return deletesDataTable;
		}

		public void setDeletesDataTable(InternalDataTable deletesDataTable) {
			this.deletesDataTable = deletesDataTable;
		}

		public InternalDataTable getReversedDeletesDataTable() {
			return reversedDeletesDataTable;
		}

		public void setReverseDeletesDataTable(InternalDataTable reversedDeletesDataTable) {
			this.reversedDeletesDataTable = reversedDeletesDataTable;
		}

	}

}
