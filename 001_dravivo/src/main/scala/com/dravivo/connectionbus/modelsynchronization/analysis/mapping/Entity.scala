package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.{Collection, LinkedHashMap, UUID}

class Entity(val guid: UUID, val entityName: String, val tableName: String, val hasRemotePrimaryKey: Boolean) {
  private val attributes = new LinkedHashMap[UUID, Attribute]()
  private val parentAssociations = new LinkedHashMap[UUID, Association]()
  private val indices = new LinkedHashMap[UUID, EntityIndex]()
  var uniqueConstraints: Seq[UniqueConstraint] = Nil

  def getAttributes: Collection[Attribute] = attributes.values()
  def addAttribute(attribute: Attribute): Unit = attributes.put(attribute.getGuid, attribute)

  def getParentAssociations: java.lang.Iterable[Association] = parentAssociations.values()
  def addParentAssociation(association: Association): Unit = parentAssociations.put(association.guid, association)

  def getIndices: Collection[EntityIndex] = indices.values()
  def addIndex(index: EntityIndex): Unit = indices.put(index.getGuid, index)
}
