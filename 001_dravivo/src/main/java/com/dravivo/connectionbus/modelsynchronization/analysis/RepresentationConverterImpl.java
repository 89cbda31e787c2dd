/*
 * Builds the table descriptions for an entity or an association of the mapping model, with
 * columns, primary key, indexes and unique constraints. Both convertToTable methods add every
 * column before they add indexes or unique constraints, because convertToIndex and
 * addUniqueConstraints find their columns by name in the table being built. Attribute column types
 * come from getColumnType, and the names of the id column and the concrete-entity column come from
 * the mapper. An association named System.owner or System.changedBy gets no table of its own: it
 * becomes a BIGINT column of an entity table, and convertToTable(Association) hands back the table
 * of its parent entity.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.UniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.IndexColumn;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;
import com.dravivo.datastorage.model.MemberDataType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import scala.jdk.javaapi.CollectionConverters;

/**
 * An entity's table holds its id (the primary key), the name of the concrete entity of each row,
 * its attributes and the columns of System.owner and System.changedBy. An association's table
 * holds the ids of both ends.
 */
public class RepresentationConverterImpl implements RepresentationConverter {

	/**
	 * Fixed NVARCHAR length given to the mapper's sub meta object name column in every entity
	 * table.
	 */
	private static final int SUB_META_OBJECT_NAME_LENGTH = 255;

	private final Mapper mapper;

	public RepresentationConverterImpl(Mapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public Table convertToTable(Entity entity) {
		// These four names stay null when the entity has no matching association or attribute, and
		// go to the Table constructor as they are.
		String ownerColumnName = null, changedByColumnName = null, createdDateColumnName = null, changedDateColumnName = null;
		for (Association association : entity.getParentAssociations()) {
			// Only the names System.owner and System.changedBy are picked up here, and other
			// parent associations are skipped in this loop. If two associations share one of these
			// names, the later one wins.
			if ("System.owner".equals(association.associationName()))
				ownerColumnName = association.childColumnName();
			else if ("System.changedBy".equals(association.associationName()))
				changedByColumnName = association.childColumnName();
		}
		for (Attribute attribute : entity.getAttributes()) {
			if ("createdDate".equals(attribute.getAttributeName()))
				createdDateColumnName = attribute.getColumnName();
			else if ("changedDate".equals(attribute.getAttributeName()))
				changedDateColumnName = attribute.getColumnName();
		}
		Table table = new Table(entity.tableName(), ownerColumnName, changedByColumnName, createdDateColumnName,
			changedDateColumnName, entity.hasRemotePrimaryKey());

		// The id column is BIGINT with zero length, precision and scale, and it is the single
		// column of the entity's primary key. Its final true argument is set in this class only
		// for primary key columns.
		Column id = new Column(table, mapper.getColumnName(entity.guid(), entity.entityName(), ConnectionBusConstants.ID),
			Types.BIGINT, 0, 0, 0, null, false, true);
		table.addColumn(id);
		PrimaryKey primaryKey = new PrimaryKey();
		primaryKey.addColumn(id);
		table.setPrimaryKey(primaryKey);
		table.addColumn(new Column(table, mapper.getMappedSubMetaObjectNameColumnName(), Types.NVARCHAR,
			SUB_META_OBJECT_NAME_LENGTH, 0, 0, null, false, false));

		// Attribute columns keep the order of entity.getAttributes(), and the autonumber flag is
		// passed as the eighth argument.
		for (Attribute attribute : entity.getAttributes()) {
			Column column = new Column(table, attribute.getColumnName(), getColumnType(attribute), attribute.getLength(),
				attribute.getPrecision(), attribute.getScale(), attribute.getDefaultValue(), attribute.isAutoNumber(), false);
			// An attribute is an autonumber exactly when it holds a sequence, so
			// getAttributeSequence is not null inside this branch.
			if (attribute.isAutoNumber()) {
				AttributeSequence sequence = attribute.getAttributeSequence();
				// When the database has no current value yet, the current value is set one below
				// the start. For example, a start of 1 gives 0 and a start of 1000 gives 999.
				long current = sequence.getCurrentDbValue() != null ? sequence.getCurrentDbValue() : sequence.getStartValue() - 1;
				column.setSequence(new Sequence(column, sequence.getName(), sequence.getStartValue(), current));
			}
			table.addColumn(column);
		}
		// Simple associations become plain BIGINT columns of this table without the primary key
		// flag. They are added after the attributes and before the indexes.
		for (Association association : entity.getParentAssociations()) {
			if (isSimpleAssociation(association))
				table.addColumn(new Column(table, association.childColumnName(), Types.BIGINT, 0, 0, 0, null, false, false));
		}
		// Indexes come after all columns because convertToIndex resolves each index column by name
		// in this table.
		for (EntityIndex index : entity.getIndices()) {
			table.addIndex(convertToIndex(table, index));
		}
		addUniqueConstraints(table, CollectionConverters.asJava(entity.uniqueConstraintsList()));
		return table;
	}

	/**
	 * System.owner and System.changedBy have no table of their own: their column is in the table
	 * of the parent entity.
	 */
	@Override
	public Table convertToTable(Association association) {
		// The result is the whole table that convertToTable(Entity) builds for the parent entity,
		// so it also holds every other column of that entity.
		if (isSimpleAssociation(association))
			return convertToTable(association.parentEntity());

		Table table = new Table(association.tableName());
		// Both id columns are BIGINT, and together they form the composite primary key with the
		// parent first.
		Column parent = new Column(table, association.parentColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
		Column child = new Column(table, association.childColumnName(), Types.BIGINT, 0, 0, 0, null, false, true);
		table.addColumn(parent);
		table.addColumn(child);
		PrimaryKey primaryKey = new PrimaryKey();
		primaryKey.addColumn(parent);
		primaryKey.addColumn(child);
		// The primary key gets a named index only when the mapping stores a name for it; with a
		// null name, no index is set on the key here.
		if (association.pkIndexName() != null) {
			Index pkIndex = new Index(table, association.pkIndexName());
			pkIndex.addColumn(new IndexColumn(parent, SortDirection.ASC));
			pkIndex.addColumn(new IndexColumn(child, SortDirection.ASC));
			primaryKey.setIndex(pkIndex);
		}
		table.setPrimaryKey(primaryKey);
		// This optional second index lists the child before the parent, the reverse of the primary
		// key index, so the child id leads it.
		if (association.indexName() != null) {
			Index index = new Index(table, association.indexName());
			index.addColumn(new IndexColumn(child, SortDirection.ASC));
			index.addColumn(new IndexColumn(parent, SortDirection.ASC));
			table.addIndex(index);
		}
		addUniqueConstraints(table, CollectionConverters.asJava(association.uniqueConstraintsList()));
		return table;
	}

	/**
	 * For each constraint, the named columns are looked up in the table in the given order and
	 * passed on as a Scala sequence, so the columns must already be in the table.
	 */
	private void addUniqueConstraints(Table table, Iterable<UniqueConstraint> constraints) {
		for (UniqueConstraint constraint : constraints) {
			List<Column> columns = new ArrayList<>();
			for (String columnName : CollectionConverters.asJava(constraint.columnNames())) {
				columns.add(table.getColumn(columnName));
			}
			table.addUniqueConstraint(new TableUniqueConstraint(constraint.name(), table,
				CollectionConverters.asScala(columns).toSeq()));
		}
	}

	@Override
	public Index convertToIndex(Table table, EntityIndex entityIndex) {
		Index index = new Index(table, entityIndex.getName());
		for (IndexAttribute attribute : entityIndex.getAttributes()) {
			index.addColumn(new IndexColumn(table.getColumn(attribute.getIndexColumnName()), attribute.getSortDirection()));
		}
		return index;
	}

	@Override
	public int getColumnType(Attribute attribute) {
		// Maps each supported member type to a java.sql.Types code, for example Float to DOUBLE
		// and String to NVARCHAR. Any other type, including null, throws
		// ConnectionBusRuntimeException.
		MemberDataType type = attribute.getType();
		if (type instanceof MemberDataType.Boolean) return Types.BOOLEAN;
		if (type instanceof MemberDataType.Integer) return Types.INTEGER;
		if (type instanceof MemberDataType.Long) return Types.BIGINT;
		if (type instanceof MemberDataType.Decimal) return Types.DECIMAL;
		if (type instanceof MemberDataType.Float) return Types.DOUBLE;
		if (type instanceof MemberDataType.String) return Types.NVARCHAR;
		if (type instanceof MemberDataType.DateTime) return Types.TIMESTAMP;
		if (type instanceof MemberDataType.Binary) return Types.LONGVARBINARY;
		throw new ConnectionBusRuntimeException("Attribute type '" + type + "' isn't supported by the connection bus.");
	}

	/**
	 * Decides by name only, so any association called System.owner or System.changedBy is handled
	 * as a column of an entity table instead of a table.
	 */
	private static boolean isSimpleAssociation(Association association) {
		return "System.owner".equals(association.associationName()) || "System.changedBy".equals(association.associationName());
	}
}
