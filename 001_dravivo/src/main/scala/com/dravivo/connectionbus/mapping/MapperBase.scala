package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.connectionbus.mapping.names.NameUtil
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Association, Entity}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation => RuntimeMetaAssociation, IMetaObject => RuntimeMetaObject}

import java.util.{Locale, UUID}
import scala.collection.mutable

/**
 * Maps model names (entities, associations, attributes) to database names that fit the DBMS's
 * length limit and are unique among their kind (tables, or the columns of one table), and back.
 * A name once given stays with its model name.
 */
abstract class MapperBase {

  private val tableNames = new HashBiMap[String, String]()
  private val columnNamesByParent = mutable.Map[UUID, HashBiMap[String, String]]()
  private val parentIdsByModelName = mutable.Map[String, UUID]()

  def getMaxDatabaseObjectNameLength(): Int
  def connectionErrorState(): SqlState
  def connectionTimeoutState(): SqlState
  def dataStoreNotExistState(): SqlState
  def uniqueConstraintViolationState(): SqlState
  def uniqueConstraintNamePattern(): Option[String]
  def getUniqueConstraintKeyByName(name: String): UniqueConstraintKey
  def createUniqueDatabaseName(inUseNames: java.util.Set[String], name: String, length: Int): String

  /** "Module.Entity" gives "module$entity"; sequence 2 and up is appended as "_2", within maxLength. */
  def getDatabaseName(name: String, maxLength: Int, sequence: Int): String = {
    val suffix = if (sequence > 1) "_" + sequence else ""
    val base = name.replace('.', '$').toLowerCase(Locale.ENGLISH)
    NameUtil.shortenName(base, maxLength - suffix.length) + suffix
  }

  def getDatabaseName(name: String, sequence: Int): String =
    getDatabaseName(name, getMaxDatabaseObjectNameLength(), sequence)

  def getDatabaseName(name: String): String = getDatabaseName(name, 0)

  def getTableName(modelName: String): String = synchronized {
    tableNames.computeIfAbsent(modelName,
      () => createUniqueDatabaseName(tableNames.valueSet(), modelName, getMaxDatabaseObjectNameLength()))
  }

  def getTableName(metaObject: IMetaObject): String = getTableName(metaObject.getName)
  def getTableName(metaObject: RuntimeMetaObject): String = getTableName(metaObject.getName)
  def getTableName(association: IMetaAssociation): String = getTableName(association.getName)
  def getTableName(association: RuntimeMetaAssociation): String = getTableName(association.getName)

  /** Null when no table has this name. */
  def getModelObjectName(tableName: String): String = synchronized(tableNames.getKeyByValue(tableName))

  /** The remote primary key flag does not change the name. */
  def addTableName(modelName: String, tableName: String, hasRemotePrimaryKey: Boolean): Unit =
    synchronized(tableNames.put(modelName, tableName))

  def getColumnName(parentId: UUID, parentName: String, columnName: String): String =
    getOrCreateColumnName(parentId, parentName, columnName)

  /** Column names are unique within the entity or association that parentId names. */
  def getOrCreateColumnName(parentId: UUID, parentName: String, columnName: String): String = synchronized {
    val columns = columnsOf(parentId, parentName)
    columns.computeIfAbsent(columnName,
      () => createUniqueDatabaseName(columns.valueSet(), columnName, getMaxDatabaseObjectNameLength()))
  }

  def updateColumnMapping(parentId: UUID, parentName: String, columnName: String, databaseColumnName: String): Unit =
    synchronized(columnsOf(parentId, parentName).put(columnName, databaseColumnName))

  /** Null when the table or the column is unknown. */
  def getModelColumnName(tableName: String, databaseColumnName: String): String = synchronized {
    (for {
      modelName <- Option(tableNames.getKeyByValue(tableName))
      parentId <- parentIdsByModelName.get(modelName)
      columns <- columnNamesByParent.get(parentId)
    } yield columns.getKeyByValue(databaseColumnName)).orNull
  }

  private def columnsOf(parentId: UUID, parentName: String): HashBiMap[String, String] = {
    parentIdsByModelName(parentName) = parentId
    columnNamesByParent.getOrElseUpdate(parentId, new HashBiMap[String, String]())
  }

  /** Owner and changed-by are kept as a column of the entity's own table, not as an association table. */
  def isSimpleAssociation(associationName: String): Boolean =
    associationName == "System.owner" || associationName == "System.changedBy"

  def isSimpleAssociation(association: IMetaAssociation): Boolean = isSimpleAssociation(association.getName)
  def isSimpleAssociation(association: RuntimeMetaAssociation): Boolean = isSimpleAssociation(association.getName)

  def getUnmappedParentColumnName(parentEntityName: String, childEntityName: String): String =
    parentEntityName + "id"

  /** An association of an entity with itself gets a second name for its child column. */
  def getUnmappedChildColumnName(parentEntityName: String, childEntityName: String): String =
    if (parentEntityName == childEntityName) "child" + childEntityName + "id" else childEntityName + "id"
}

object MapperBase {

  def getUniqueConstraintKey(tableName: String, columnNames: List[String]): UniqueConstraintKey =
    UniqueConstraintKey(tableName, columnNames)

  def toUniqueConstraintsCache(association: Association): Iterable[(UniqueConstraintKey, String)] =
    association.uniqueConstraints.map(uc => getUniqueConstraintKey(association.tableName, uc.columnNames) -> uc.name)

  def toUniqueConstraintsCache(entity: Entity): Iterable[(UniqueConstraintKey, String)] =
    entity.uniqueConstraints.map(uc => getUniqueConstraintKey(entity.tableName, uc.columnNames) -> uc.name)
}
