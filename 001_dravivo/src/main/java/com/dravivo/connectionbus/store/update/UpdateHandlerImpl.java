/*
 * generateTables takes the levels returned by getSuperObjects, then the entity itself, and builds
 * an UPDATE table for each level with one row per given object. A level whose table would hold
 * only the id column is dropped. Each level's table is followed by its association tables. For
 * every declared parent association except System.changedBy and System.owner, these are a DELETE
 * table of parent ids and a CREATE table of parent-child pairs, and each is added only when it has
 * rows. Tables appear in the list in the order they are built.
 */
package com.dravivo.connectionbus.store.update;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoBinaryDatabase;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.datastorage.model.Model;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Builds the tables that store changed objects of one entity: per inheritance level an update
 * table with all its columns (the id first and flagged as primary key, MxObjectVersion where the
 * level declares it), and for each changed reference the association rows to delete and create.
 */
public class UpdateHandlerImpl {
	/**
	 * Used only for its name, to look up the persistable meta object.
	 */
	private final Model.ModelEntityType entityType;
	/**
	 * Every object gets a row in every level's update table. Only the association tables look at
	 * which members changed.
	 */
	private final Collection<IDravivoObject> objects;
	private final ConnectionBusImpl connectionBus;
	private final IContext context;

	public UpdateHandlerImpl(Model.ModelEntityType entityType, Collection<IDravivoObject> objects, ConnectionBusImpl connectionBus, IContext context) {
		this.entityType = entityType;
		this.objects = objects;
		this.connectionBus = connectionBus;
		this.context = context;
	}

	public List<InternalDataTable> generateTables() throws ConnectionBusException {
		Mapper mapper = connectionBus.getDataStore().getMapper();
		IMetaObject metaObject = connectionBus.getDomainModelUtil().getPersistableMetaObject(entityType.name());
		// Copied into a new list so the entity itself can be appended after its super objects.
		List<IMetaObject> levels = new ArrayList<>(metaObject.getSuperObjects());
		levels.add(metaObject);
		List<InternalDataTable> tables = new ArrayList<>();
		for (IMetaObject level : levels) {
			InternalDataTable table = updateTable(mapper, level);
			// Every schema starts with the id column, so a count of 1 means the level stores no
			// attribute and the table would update nothing.
			if (table.getSchema().getColumnCount() > 1) {
				tables.add(table);
			}
			for (IMetaAssociation association : level.getDeclaredMetaAssociationsParent()) {
				String name = association.getName();
				if (!name.equals("System.changedBy") && !name.equals("System.owner")) {
					// The stored entity's meta object is passed even when the association is
					// declared on a super level.
					addAssociationTables(tables, mapper, association, metaObject);
				}
			}
		}
		return tables;
	}

	private InternalDataTable updateTable(Mapper mapper, IMetaObject level) throws ConnectionBusException {
		InternalDataTableSchema schema = new InternalDataTableSchema(level.getName());
		schema.setDataStoreName(mapper.getTableName(level));
		schema.setMetaObjectName(level.getName());
		// The true flag marks the id as primary key. This column has no meta primitive, which is
		// how the row loop below tells it apart.
		schema.addColumn(mapper.getColumnName(level.getModelGUID(), level.getName(), ConnectionBusConstants.ID), true);
		for (IMetaPrimitive primitive : level.getNonVirtualDeclaredMetaPrimitives()) {
			// The Contents binary of a file document is left out of the update, as are autonumber
			// attributes.
			boolean fileContents = IMetaPrimitive.PrimitiveType.Binary.equals(primitive.getType()) && level.isFileDocument()
					&& "Contents".equals(primitive.getName());
			boolean version = ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION.equals(primitive.getName());
			// The optimistic-lock version column is only written when optimistic locking is
			// enabled in the bus config.
			if (!fileContents && !IMetaPrimitive.PrimitiveType.AutoNumber.equals(primitive.getType())
					&& (!version || connectionBus.getConfig().enableOptimisticLocking())) {
				schema.addColumn(primitive, primitive.getName(), mapper.getColumnName(level.getModelGUID(), level.getName(), primitive.getName()));
			}
		}
		InternalDataTable table = new InternalDataTable(schema, StoreType.UPDATE);
		for (IDravivoObject object : objects) {
			InternalDataRow row = table.createRow();
			for (InternalDataColumnSchema column : schema.getColumnSchemas()) {
				// The id column gets the object's id as a long, and every other column is filled
				// through value().
				row.setValue(column, column.getMetaPrimitive() == null ? object.getId().toLong() : value(object, column));
			}
			table.addRow(row);
		}
		return table;
	}

	/**
	 * Reads the member under the handler's context and converts it to the column's form. A
	 * DateTime becomes a java.sql.Timestamp with the same milliseconds, a Decimal is rounded by
	 * the bus's rounder, and other types pass unchanged.
	 */
	private Object value(IDravivoObject object, InternalDataColumnSchema column) {
		IDravivoObjectMember<?> member = object.getMember(context, column.getName());
		Object value = member.getValue(context);
		// A null value is written as null. A binary member that is not a DravivoBinaryDatabase is
		// also written as null, so only database binaries put content in this table.
		if (value == null || (member instanceof DravivoBinary && !(member instanceof DravivoBinaryDatabase))) {
			return null;
		}
		switch (column.getMetaPrimitive().getType()) {
			case DateTime:
				return new Timestamp(((Date) value).getTime());
			case Binary:
				DravivoBinary binary = (DravivoBinary) member;
				// A length above 0 wraps the content stream in a FixedInputStream of that length,
				// while a length of 0 or less passes the raw value through.
				return binary.getLength() > 0 ? new FixedInputStream((InputStream) binary.getValue(context), binary.getLength()) : value;
			case Decimal:
				// The column name is passed so that a rounding failure can name the attribute.
				return connectionBus.getDecimalRounder().round((BigDecimal) value, column.getName());
			default:
				return value;
		}
	}

	/**
	 * A changed reference replaces the links of the object: its rows in the association table are
	 * deleted and the current ones created.
	 */
	private void addAssociationTables(List<InternalDataTable> tables, Mapper mapper, IMetaAssociation association, IMetaObject metaObject)
			throws ConnectionBusException {
		AssociationMapper associationMapper = new AssociationMapper(mapper, association, metaObject);
		// A delete row holds only the parent id, so it is keyed on the parent column alone.
		InternalDataTableSchema deleteSchema = new InternalDataTableSchema(mapper.getTableName(association));
		deleteSchema.addColumn(associationMapper.getParentColumnName());
		InternalDataTable deletes = new InternalDataTable(deleteSchema, StoreType.DELETE);
		InternalDataTableSchema createSchema = new InternalDataTableSchema(association.getName());
		createSchema.setDataStoreName(mapper.getTableName(association));
		createSchema.addColumn(associationMapper.getParentColumnName());
		createSchema.addColumn(associationMapper.getChildColumnName());
		InternalDataTable creates = new InternalDataTable(createSchema, StoreType.CREATE);
		for (IDravivoObject object : objects) {
			IDravivoObjectMember<?> member = object.getMember(context, association.getName());
			// Objects without this member, or whose member did not change, get neither a delete
			// row nor a create row.
			if (member == null || !object.getChangedMembers(context).contains(member)) {
				continue;
			}
			long parentId = object.getId().toLong();
			InternalDataRow deleteRow = deletes.createRow();
			// Values are set by column index: 0 is the parent column in both schemas, and 1 is the
			// child.
			deleteRow.setValue(0, parentId);
			deletes.addRow(deleteRow);
			List<IDravivoIdentifier> children = new ArrayList<>();
			// A single reference adds at most one child. When it is null only the delete row is
			// written, which clears the link. A reference set adds each of its ids, and a null set
			// adds nothing.
			if (member instanceof DravivoObjectReference) {
				IDravivoIdentifier child = ((DravivoObjectReference) member).getValue(context);
				if (child != null) {
					children.add(child);
				}
			} else if (member instanceof DravivoObjectReferenceSet && ((DravivoObjectReferenceSet) member).getValue(context) != null) {
				children.addAll(((DravivoObjectReferenceSet) member).getValue(context));
			}
			for (IDravivoIdentifier child : children) {
				InternalDataRow createRow = creates.createRow();
				createRow.setValue(0, parentId);
				createRow.setValue(1, child.toLong());
				creates.addRow(createRow);
			}
		}
		// Empty tables are left out, so an association with no changed references adds nothing.
		// When both tables have rows, the delete table goes into the list before the create table.
		if (deletes.getRowCount() > 0) {
			tables.add(deletes);
		}
		if (creates.getRowCount() > 0) {
			tables.add(creates);
		}
	}
}
