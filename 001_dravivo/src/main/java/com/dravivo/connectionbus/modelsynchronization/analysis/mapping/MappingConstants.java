/*
 * Every name is rebuilt on each call by passing a fixed base name through mapper.getDatabaseName.
 * Table names get the DravivoSystem. prefix first, and column names do not. The attribute and
 * unique constraint tables are grouped into inner objects, while the other tables use flat getter
 * methods on this class. The inner classes are not static, so they reach the outer name method
 * through their enclosing instance.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.mapping.Mapper;

/**
 * Names of the system tables that hold the mapping of the domain model to the database, and of
 * their columns, as the mapper renders them for the DBMS.
 */
public class MappingConstants {

	/**
	 * Prepended only to table names before mapping, so column names keep their bare base names.
	 */
	private static final String PREFIX = "DravivoSystem.";

	private final Mapper mapper;
	private final AttributeTable attribute;
	private final UniqueConstraintTable uniqueConstraint;

	public MappingConstants(Mapper mapper) {
		this.mapper = mapper;
		// Both table groups are built once here, and every later call of attribute() and
		// uniqueConstraint() returns the same object.
		this.attribute = new AttributeTable();
		this.uniqueConstraint = new UniqueConstraintTable();
	}

	/**
	 * The returned string is whatever the mapper makes of the base name, and nothing is cached, so
	 * each call asks the mapper again.
	 */
	private String name(String name) {
		return mapper.getDatabaseName(name);
	}

	public class AttributeTable {
		/**
		 * Created once per table object, so columns() always returns the same instance.
		 */
		private final AttributeColumns columns = new AttributeColumns();

		public String tableName() {
			return name(PREFIX + "attribute");
		}

		public AttributeColumns columns() {
			return columns;
		}
	}

	/**
	 * Each method maps its base name anew on every call, with no table prefix.
	 */
	public class AttributeColumns {
		public String id() { return name("id"); }
		public String entityId() { return name("entity_id"); }
		public String attributeName() { return name("attribute_name"); }
		public String columnName() { return name("column_name"); }
		public String type() { return name("type"); }
		public String length() { return name("length"); }
		public String precision() { return name("precision"); }
		public String scale() { return name("scale"); }
		public String defaultValue() { return name("default_value"); }
		public String isAutoNumber() { return name("is_auto_number"); }
	}

	public class UniqueConstraintTable {
		private final UniqueConstraintColumns columns = new UniqueConstraintColumns();

		/**
		 * The name of the table.
		 */
		public String name() {
			// The qualified call is needed because this class declares its own name(), which hides
			// the outer name(String) inside it.
			return MappingConstants.this.name(PREFIX + "unique_constraint");
		}

		public UniqueConstraintColumns columns() {
			return columns;
		}
	}

	public class UniqueConstraintColumns {
		/**
		 * These calls are qualified for the same reason, since this class also declares a name()
		 * method that would hide the outer one.
		 */
		public String name() { return MappingConstants.this.name("name"); }
		public String tableId() { return MappingConstants.this.name("table_id"); }
		public String columnName() { return MappingConstants.this.name("column_name"); }
	}

	public AttributeTable attribute() {
		return attribute;
	}

	public UniqueConstraintTable uniqueConstraint() {
		return uniqueConstraint;
	}

	public String getEntity() { return name(PREFIX + "entity"); }
	/**
	 * Several tables share base column names such as id, entity_id and table_id, so these getters
	 * return equal strings for different tables.
	 */
	public String getEntityId() { return name("id"); }
	public String getEntityEntityName() { return name("entity_name"); }
	public String getEntityTableName() { return name("table_name"); }
	public String getEntitySuperentityId() { return name("superentity_id"); }
	public String getEntityIsConcrete() { return name("is_concrete"); }
	public String getEntityIsRemote() { return name("remote"); }
	public String getEntityHasRemotePrimaryKey() { return name("remote_primary_key"); }

	/**
	 * The entity identifier table name is built the same way, with the prefix, while its columns
	 * use bare base names.
	 */
	public String getEntityIdentifier() { return name(PREFIX + "entityidentifier"); }
	public String getEntityIdentifierId() { return name("id"); }
	public String getEntityIdentifierShortId() { return name("short_id"); }
	public String getEntityIdentifierNextId() { return name("next_id"); }

	public String getAssociation() { return name(PREFIX + "association"); }
	public String getAssociationId() { return name("id"); }
	public String getAssociationAssociationName() { return name("association_name"); }
	public String getAssociationTableName() { return name("table_name"); }
	public String getAssociationParentEntityId() { return name("parent_entity_id"); }
	public String getAssociationChildEntityId() { return name("child_entity_id"); }
	public String getAssociationParentColumnName() { return name("parent_column_name"); }
	public String getAssociationChildColumnName() { return name("child_column_name"); }
	public String getAssociationPkIndexName() { return name("pk_index_name"); }
	public String getAssociationIndexName() { return name("index_name"); }

	public String getSequence() { return name(PREFIX + "sequence"); }
	public String getSequenceAttributeId() { return name("attribute_id"); }
	public String getSequenceName() { return name("name"); }
	public String getSequenceStartValue() { return name("start_value"); }
	public String getSequenceCurrentValue() { return name("current_value"); }

	public String getIndex() { return name(PREFIX + "index"); }
	public String getIndexId() { return name("id"); }
	public String getIndexTableId() { return name("table_id"); }
	public String getIndexIndexName() { return name("index_name"); }

	public String getIndexColumn() { return name(PREFIX + "index_column"); }
	public String getIndexColumnIndexId() { return name("index_id"); }
	public String getIndexColumnColumnId() { return name("column_id"); }
	public String getIndexColumnSortOrder() { return name("sort_order"); }
	public String getIndexColumnOrdinal() { return name("ordinal"); }

	/**
	 * The version table's column base names are single lowercase words without underscores, and
	 * they are mapped like any other column.
	 */
	public String getVersion() { return name(PREFIX + "version"); }
	public String getVersionVersionnumber() { return name("versionnumber"); }
	public String getVersionLastsyncdate() { return name("lastsyncdate"); }
	public String getVersionPreAnalysisMigrationVersionNumber() { return name("preanalysismigrationversionnumber"); }

	public String getRemotePrimaryKey() { return name(PREFIX + "remoteprimarykey"); }
	public String getRemotePrimaryKeyEntityId() { return name("entity_id"); }
	public String getRemotePrimaryKeyAttributeId() { return name("attribute_id"); }

	/**
	 * The key and value columns go through the mapper like every other column name, so the mapper
	 * decides how they appear for the database.
	 */
	public String getSystemProperties() { return name(PREFIX + "properties"); }
	public String getSystemPropertiesKey() { return name("key"); }
	public String getSystemPropertiesValue() { return name("value"); }
}
