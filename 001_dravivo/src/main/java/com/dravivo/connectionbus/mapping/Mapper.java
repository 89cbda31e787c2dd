/*
 * Abstract base for database-specific mappers that turns model metadata for entities, attributes,
 * associations, indexes and sequences into database object names and JDBC types. Three
 * bi-directional maps cache the names already chosen for unique constraints, indexes and
 * sequences. updateNameMappings seeds them from an existing MappingModel. Each getOrCreate method
 * then returns a cached name, or builds a new one by raising a counter until the candidate is not
 * already a stored value. Subclasses supply the minimum database version and the SQL column
 * definitions.
 */
package com.dravivo.connectionbus.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.names.NameUtil;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.datastorage.model.Model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.List;

abstract public class Mapper extends MapperBase {

  // Database properties
  private int majorDatabaseVersion, minorDatabaseVersion;
  /**
   * Defaults to false, so setExplicitPrimaryKeyIndex(true) must be called before
   * getOrCreatePkIndexName, which throws otherwise.
   */
  private boolean hasExplicitPrimaryKeyIndex;

  // Hashmap used as bi-directional map for mapping meta info to cross database allowed object names.
  private final HashBiMap<UniqueConstraintKey, String> uniqueConstraintKeyToRealUniqueConstraintNames = new HashBiMap<>();
  /**
   * Holds both regular and primary-key index names in one map. The containsValue checks therefore
   * keep the two kinds from ever sharing a name.
   */
  private final HashBiMap<String, String> indexKeyToRealIndexNames = new HashBiMap<>();

  /**
   * Keys are tableName + '_' + columnName from getSequenceKey. Values include the suffix returned
   * by getSequenceSuffix.
   */
  protected HashBiMap<String, String> sequenceKeyToRealSequenceNames = new HashBiMap<>();

  /**
   * Fixed to the UTC zone and only handed out as a clone through getUtcCalendar.
   */
  private final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());

  abstract public int getMinimumMajorVersion();
  abstract public int getMinimumMinorVersion();
  abstract public String getSqlColumnDefinition(Column column);
  abstract public String getSqlColumnDefinition(int columnType);

  @Override
  public UniqueConstraintKey getUniqueConstraintKeyByName(String name) {
    return uniqueConstraintKeyToRealUniqueConstraintNames.getKeyByValue(name);
  }

  /**
   * Get object with the original datatype stored in the database.
   * 
   * @param resultSet
   * @param columnIndex
   * @return object
   * @throws SQLException
   */
  public Object getObjectOfUnknownType(ResultSet resultSet, int columnIndex) throws SQLException {
  	// The generic read is used only to learn the driver's type. Timestamps and dates are read
  	// again with a UTC calendar, and any other value is returned exactly as first read.
  	final Object object = resultSet.getObject(columnIndex);

		if (object instanceof Timestamp)
			return resultSet.getTimestamp(columnIndex, getUtcCalendar());
		else if (object instanceof java.sql.Date)
			return resultSet.getDate(columnIndex, getUtcCalendar());
		else
			return object;
  }

  /**
   * Method to create an object name, which is unique based on meta data.
   * This method is used to make sure that some shortened object names don't have the same name.
   *
   * @param inUseNames
   * @param name
   * @param length
   * @return database object name
   */
  @Override
  public String createUniqueDatabaseName(Set<String> inUseNames, String name, int length) {
  	// The counter starts at 1 and rises by one per collision. inUseNames is only read, so the
  	// caller must add the returned name itself, or a later call can return the same name again.
  	int count = 1;

  	String returnValue;
   	do {
      returnValue = getDatabaseName(name, length, count++);
    } while (inUseNames.contains(returnValue));

  	return returnValue;
  }
  
  public final String getColumnName(IMetaPrimitive primitive) {
    return getColumnName(primitive.getParent().getModelGUID(), primitive.getParent().getName(), primitive.getName());
  }
  
  public String getColumnName(com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive primitive) {
    return getColumnName(primitive.getParent().getModelGUID(), primitive.getParent().getName(), primitive.getName());
  }

  /**
   * Resolves under the association's parent entity GUID and name, with the association name as the
   * member.
   */
  public final String getColumnName(IMetaAssociation association) {
    return getColumnName(association.getParent().getModelGUID(), association.getParent().getName(), association.getName());
  }

  public final String getColumnName(MetaColumn column) {
    return getColumnName(column.getParent().getModelGUID(), column.getParent().getName(), column.getName());
  }

  public String getOrCreateColumnName(Model.ModelAttributeType type) {
    return getOrCreateColumnName(type.parent().id(), type.parent().name(), type.name());
  }

  /**
   * A simple association keeps its parent side as the ID column of the parent entity, resolved
   * under that entity's GUID and name.
   */
  public final String getParentColumnName(IMetaAssociation association) {
    if (isSimpleAssociation(association))
      return getColumnName(association.getParent().getModelGUID(), association.getParent().getName(), ConnectionBusConstants.ID);
    
    // Any other association resolves under its own GUID and name, using a column name derived from
    // the parent and child entity names.
    final String unmappedParentColumnName = getUnmappedParentColumnName(association.getParent().getName(), association.getChild().getName());
    return getColumnName(association.getModelGuid(), association.getName(), unmappedParentColumnName);
  }
  
  /**
   * Same logic as the overload above, for the systemwide association interface.
   */
  public String getParentColumnName(com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation association) {
  	if (isSimpleAssociation(association))
      return getColumnName(association.getParent().getModelGUID(), association.getParent().getName(), ConnectionBusConstants.ID);
    
    final String unmappedParentColumnName = getUnmappedParentColumnName(association.getParent().getName(), association.getChild().getName());
    return getColumnName(association.getModelGUID(), association.getName(), unmappedParentColumnName);
  }

  public String getOrCreateParentColumnName(Model.ModelAssociationType type) {
    return getOrCreateParentColumnName(type.id(), type.name(), type.parent().id(), type.parent().name(), type.child().name());
  }

  /**
   * Create variant working on raw ids and names; here the simple-association check takes only the
   * association name.
   */
  public String getOrCreateParentColumnName(UUID associationId, String associationName, UUID parentEntityId, String parentEntityName, String childEntityName) {
    if (isSimpleAssociation(associationName))
      return getOrCreateColumnName(parentEntityId, parentEntityName, ConnectionBusConstants.ID);
    return getOrCreateColumnName(associationId, associationName, getUnmappedParentColumnName(parentEntityName, childEntityName));
  }

  public final String getChildColumnName(IMetaAssociation association) {
    if (isSimpleAssociation(association))
      return getColumnName(association.getParent().getModelGUID(), association.getParent().getName(), association.getName());

    final String unmappedChildColumnName = getUnmappedChildColumnName(association.getParent().getName(),
        association.getChild().getName());
    return getColumnName(association.getModelGuid(), association.getName(), unmappedChildColumnName);
  }

  public String getChildColumnName(com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation association) {
    if (isSimpleAssociation(association))
      return getColumnName(association.getParent().getModelGUID(), association.getParent().getName(), association.getName());

    final String unmappedChildColumnName = getUnmappedChildColumnName(association.getParent().getName(),
        association.getChild().getName());
    return getColumnName(association.getModelGUID(), association.getName(), unmappedChildColumnName);
  }

  public String getOrCreateChildColumnName(Model.ModelAssociationType type) {
    return getOrCreateChildColumnName(type.id(), type.name(), type.parent().id(), type.parent().name(), type.child().name());
  }

  public String getOrCreateChildColumnName(UUID associationId, String associationName, UUID parentEntityId, String parentEntityName, String childEntityName) {
    // Mirrors getChildColumnName: a simple association becomes a column named after the
    // association under the parent entity.
    if (isSimpleAssociation(associationName))
      return getOrCreateColumnName(parentEntityId, parentEntityName, associationName);
    return getOrCreateColumnName(associationId, associationName, getUnmappedChildColumnName(parentEntityName, childEntityName));
  }
  
  public String getOrCreatePkIndexName(Model.ModelAssociationType type) {
    return getOrCreatePkIndexName(type.id(), type.name(), type.parent().name(), type.child().name());
  }
  
  public String getOrCreatePkIndexName(UUID associationId, String associationName, String parentEntityName, String childEntityName) {
  	
  	// Callers must first enable explicit primary key indexes via setExplicitPrimaryKeyIndex(true).
  	if (!hasExplicitPrimaryKeyIndex)
  		throw new IllegalArgumentException("Database should require explicit primary key indices for this method.");
  	
  	// The lookup key is built from the association GUID, which matches the key updateNameMappings
  	// uses for stored pk index names. The association name only shapes a newly generated name, so
  	// renaming the association keeps the cached name.
  	final String indexKey = getIndexKey(associationId.toString(), "pk", parentEntityName, childEntityName);
  	final String indexName = indexKeyToRealIndexNames.get(indexKey);
  	
  	if (indexName != null)
  		return indexName;
  	
  	// A new name uses the "pkidx_" prefix. It is derived from the name-based key, falling back to
  	// the association name when that key is too long.
  	return createIndexNameWithPrefix(indexKey, getIndexKey(associationName.toString(), "pk", parentEntityName, childEntityName), getPkIndexPrefix(), associationName);
  }
  
  public String getOrCreateUniqueConstraintName(String tableName, List<String> columnNames) {
  	// MapperBase$.MODULE$ is the Java route to the Scala object's helper that builds a key from
  	// the table and its column list.
  	final UniqueConstraintKey uniqueConstraintKey = MapperBase$.MODULE$.getUniqueConstraintKey(tableName, columnNames);
    final String existingName = uniqueConstraintKeyToRealUniqueConstraintNames.get(uniqueConstraintKey);
    if (existingName != null)
        return existingName;

    return createUniqueConstraintNameWithPrefix(uniqueConstraintKey, getUniqueConstraintPrefix());
  }
  
  private String createUniqueConstraintNameWithPrefix(UniqueConstraintKey uniqueConstraintKey, String prefix) {
    // Space is kept for the prefix so the full name fits. With a limit of 30 and "uniq_" (5
    // characters), the generated part gets 25.
    final int prefixLength = prefix.length(), maxObjectLength = getMaxDatabaseObjectNameLength() - prefixLength;
    
    String result = null;
    int sequence = 1;

    // Tries sequence 1, 2, 3 and so on until no key already owns the candidate name.
    do {
      result = prefix + getDatabaseName(uniqueConstraintKey.keyName(), maxObjectLength, sequence++);
    } while (uniqueConstraintKeyToRealUniqueConstraintNames.containsValue(result));

    // The loop ensures the value is unused, and this point is reached only when no name was stored
    // for the key.
    uniqueConstraintKeyToRealUniqueConstraintNames.put(uniqueConstraintKey, result);
    return result;
  }

  public String getOrCreateIndexName(Model.ModelEntityType type, String... columns) {
    return getOrCreateIndexName(type.name(), columns);
  }
  
  public String getOrCreateIndexName(Model.ModelAssociationType type) {
    // Key order is association name, child, parent, the same order updateNameMappings uses when
    // loading stored association indexes.
    return getOrCreateIndexName(type.name(), type.child().name(), type.parent().name());
  }
  
  public String getOrCreateIndexName(String tableName, String... columns) {
    final String indexKey = getIndexKey(tableName, columns);
    final String existingName = indexKeyToRealIndexNames.get(indexKey);
    if (existingName != null)
      return existingName;

    return createIndexNameWithPrefix(indexKey, indexKey, getIndexPrefix(), tableName);
  }

  private String createIndexNameWithPrefix(String hashKey, String hashName, String prefix, String tableName) {
    final int prefixLength = prefix.length(), maxObjectLength = getMaxDatabaseObjectNameLength() - prefixLength;
    // When the key text is longer than the room left after the prefix, the table name becomes the
    // basis instead. For example, with a limit of 30 and "idx_" there are 26 characters, so a
    // 40-character key falls back to the table name.
    String hash = hashName.length() > maxObjectLength ? tableName : hashName;

    String result = null;
    int sequence = 1;

    do {
      result = prefix + getDatabaseName(hash, maxObjectLength, sequence++);
    } while (indexKeyToRealIndexNames.containsValue(result));

    // The cache entry uses hashKey. For pk indexes this GUID-based key differs from the name-based
    // text the name was built from.
    indexKeyToRealIndexNames.put(hashKey, result);
    return result;
  }

  protected String getPkIndexPrefix() {
    return "pkidx_";
  }

  public String getUniqueConstraintPrefix() {
    return "uniq_";
  }

  protected String getIndexPrefix() {
    return "idx_";
  }

  private String getIndexKey(String tablename, String... columnNames) {
    // Only the column part is lowercased. getIndexKey("Order", "Customer", "Shop") gives
    // "Order_customer_shop", and with no columns the result is "Order_".
    StringBuilder result = new StringBuilder(tablename).append('_');

    // Append column names for uniqueness and always lower case for consistency.
    String columnNamesSuffix = String.join("_", columnNames).toLowerCase(Locale.ENGLISH);

    return result.append(columnNamesSuffix).toString();
  }

  /**
   * Get previously stored sequencename (or null when not stored yet).
   * 
   * @param attribute
   * @return
   */
  public String getSequenceName(Attribute attribute) {
    // The key comes from the entity's table name and the attribute's column name, the same pair
    // used when sequences are created or loaded.
    return getSequenceName(attribute.getEntity().tableName(), attribute.getColumnName());
  }

  /**
   * Get previously stored sequencename (or null when not stored yet).
   * 
   * @param tableName
   * @param columnName
   * @return
   */
  public String getSequenceName(String tableName, String columnName) {
    final String key = getSequenceKey(tableName, columnName);
    // Returns null when no name is stored for the key; nothing is generated here.
    return sequenceKeyToRealSequenceNames.get(key);
  }

  /**
   * Get previously generated sequence name by the attribute, or generate one if not already used.
   */
  public String getOrCreateSequenceName(Attribute attribute) {
    // This is the same key that updateNameMappings stores for auto-number attributes, so loaded
    // sequence names are found here.
    final String key = getSequenceKey(attribute.getEntity().tableName(), attribute.getColumnName());
    String sequenceName = sequenceKeyToRealSequenceNames.get(key);

    if (sequenceName == null) {
      
      // The suffix is 6 characters, so with a limit of 30 the generated part may use at most 24.
      final int maxLength = getMaxDatabaseObjectNameLength() - getSequenceSuffix().length();      
      
      int counter = 1;
      do {
        // Raises the counter until the suffixed name is not yet a value in the map.
        sequenceName = getDatabaseName(key, maxLength, counter++) + getSequenceSuffix();
      } while (sequenceKeyToRealSequenceNames.containsValue(sequenceName));
      
      sequenceKeyToRealSequenceNames.put(key, sequenceName);
    }

    return sequenceName;
  }

  protected String getSequenceSuffix() {
    return "_mxseq";
  }

  protected String getSequenceKey(String tableName, String columnName) {
    return tableName + '_' + columnName;
  }

  public String getMappedSubMetaObjectNameColumnName() {
    return getDatabaseName("submetaobjectname");
  }

	/**
	 * Static mapping from primitive type to a java.sql.Types code. Every PrimitiveType constant
	 * has a case.
	 */
	public static int getSqlColumnType(IMetaPrimitive.PrimitiveType primitiveType) {
		int result;
		switch (primitiveType) {
		// AutoNumber and Long both become BIGINT.
		case AutoNumber:
		case Long:
			result = Types.BIGINT;
			break;
		case DateTime:
			result = Types.TIMESTAMP;
			break;
		case Binary:
			result = Types.LONGVARBINARY;
			break;
		case Boolean:
			result = Types.BOOLEAN;
			break;
		case Integer:
			result = Types.INTEGER;
			break;
		case Decimal:
			result = Types.DECIMAL;
			break;
		case Enum:
		// Enum, String and HashString all map to NVARCHAR.
		case String:
    case HashString:
			result = Types.NVARCHAR;
			break;
		case Float:
    // Float and Currency both map to DOUBLE.
    case Currency:
			result = Types.DOUBLE;
			break;
		default:
			throw new ConnectionBusRuntimeException("Attribute type '" + primitiveType.name() + "' isn't supported by the connection bus.");
		}
		return result;
	}

  public boolean hasExplicitPrimaryKeyIndex() {
  	return hasExplicitPrimaryKeyIndex;
  }

  public void setExplicitPrimaryKeyIndex(boolean hasExplicitPrimaryKeyIndex) {
  	this.hasExplicitPrimaryKeyIndex = hasExplicitPrimaryKeyIndex;
  }

  /**
   * Returns null, meaning no translated message; subclasses can override it.
   */
  public String getUserFriendlyMessage(int errorCode, String msg) {
    return null;
  }
  
	public String shortenName(String name) {
		return NameUtil.shortenName(name, getMaxDatabaseObjectNameLength());
	}

	protected Calendar getUtcCalendar() {
		// Each caller gets its own copy, so the shared field is never passed to a JDBC getter that
		// might change it.
		return (Calendar) this.utcCalendar.clone();
	}

  public int getMajorDatabaseVersion() {
    return majorDatabaseVersion;
  }

  public void setMajorDatabaseVersion(int majorDatabaseVersion) {
    this.majorDatabaseVersion = majorDatabaseVersion;
  }

  public int getMinorDatabaseVersion() {
    return minorDatabaseVersion;
  }

  public void setMinorDatabaseVersion(int minorDatabaseVersion) {
    this.minorDatabaseVersion = minorDatabaseVersion;
  }

  /**
   * Loads the names stored in an existing MappingModel so later getOrCreate calls return them and
   * new names avoid them. HashBiMap.put throws IllegalArgumentException if a key or name is
   * already paired differently, so conflicting entries in the model stop the load.
   */
  public void updateNameMappings(MappingModel model) {
    for (Entity entity : model.getEntities()) {
      addTableName(entity.entityName(), entity.tableName(), entity.hasRemotePrimaryKey());
      
      for(Attribute attribute: entity.getAttributes()) { 
        updateColumnMapping(entity.guid(), entity.entityName(), attribute.getAttributeName(), attribute.getColumnName());
        
        // Only auto-number attributes have a stored sequence, keyed by table and column name.
        if (attribute.isAutoNumber()) {
          final String key = getSequenceKey(entity.tableName(), attribute.getColumnName());
          sequenceKeyToRealSequenceNames.put(key, attribute.getAttributeSequence().getName());
        }
      }
      
      for(Association association: entity.getParentAssociations()) {
      	// System.owner and System.changedBy are mapped as a column of the entity itself, under the
      	// entity's GUID and using the association's child column name. They get no table of their
      	// own.
      	if ("System.owner".equals(association.associationName()) || "System.changedBy".equals(association.associationName())) {
      		updateColumnMapping(entity.guid(), entity.entityName(), association.associationName(), association.childColumnName());
      	} else {
      		// Every other association gets its own table name and parent and child column
      		// mappings, keyed by the association GUID.
      		addTableName(association.associationName(), association.tableName(), false);
      		updateColumnMapping(association.guid(), association.associationName(), getUnmappedParentColumnName(association.parentEntity().entityName(), association.childEntity().entityName()), association.parentColumnName());
      		updateColumnMapping(association.guid(), association.associationName(), getUnmappedChildColumnName(association.parentEntity().entityName(), association.childEntity().entityName()), association.childColumnName());

      		if (association.pkIndexName() != null) {
      			// Built exactly like the key in getOrCreatePkIndexName, from GUID, "pk", parent
      			// and child, so lookups hit this entry.
      			final String indexKeyPk = getIndexKey(association.guid().toString(), "pk", association.parentEntity().entityName(), association.childEntity().entityName());
      			indexKeyToRealIndexNames.put(indexKeyPk, association.pkIndexName());
      		}

      		if (association.indexName() != null) {
      			final String indexKey = getIndexKey(association.associationName(), association.childEntity().entityName(), association.parentEntity().entityName());
      			indexKeyToRealIndexNames.put(indexKey, association.indexName());
      		}

      		((Iterable) JavaConverters.asJavaIterableConverter(MapperBase$.MODULE$.toUniqueConstraintsCache(association)).asJava())
      				.forEach((Consumer<Tuple2>) tuple -> uniqueConstraintKeyToRealUniqueConstraintNames.put((UniqueConstraintKey) tuple._1, (String) tuple._2));
      	}
      	
      }

			// Each stored entity index is cached under its entity name plus the unmapped names of
			// its attributes in index order.
			for (EntityIndex entityIndex : entity.getIndices()) {
				String[] attributeNames = new String[entityIndex.getAttributes().size()];

				int attrIndex = 0;
				for (IndexAttribute indexAttribute : entityIndex.getAttributes())
					attributeNames[attrIndex++] = indexAttribute.getIndexUnmappedName();

				// The key uses the entity name, matching getOrCreateIndexName(ModelEntityType,
				// ...), which passes type.name().
				final String indexKey = getIndexKey(entity.entityName(), attributeNames);
				indexKeyToRealIndexNames.put(indexKey, entityIndex.getName());
			}
 
			((Iterable) JavaConverters.asJavaIterableConverter(MapperBase$.MODULE$.toUniqueConstraintsCache(entity)).asJava())
					.forEach((Consumer<Tuple2>) tuple -> uniqueConstraintKeyToRealUniqueConstraintNames.put((UniqueConstraintKey) tuple._1, (String) tuple._2));
    }
  }
}
