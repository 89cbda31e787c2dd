package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.{Collection, LinkedHashMap, UUID}

import scala.jdk.CollectionConverters._

/**
 * An entity with its table. superEntityGuid is null without a generalization; an entity is concrete
 * when it has a table of its own. Sub entities and child associations are looked up in the model
 * the entity was added to.
 */
class Entity(val guid: UUID, val entityName: String, val tableName: String, val hasRemotePrimaryKey: Boolean,
             val superEntityGuid: UUID = null, val isConcrete: Boolean = true, val isRemote: Boolean = false) {
  private val attributes = new LinkedHashMap[UUID, Attribute]()
  private val parentAssociations = new LinkedHashMap[UUID, Association]()
  private val indices = new LinkedHashMap[UUID, EntityIndex]()
  var uniqueConstraints: Seq[UniqueConstraint] = Nil
  private[mapping] var model: MappingModel = _

  def getAttributes: Collection[Attribute] = attributes.values()
  def addAttribute(attribute: Attribute): Unit = attributes.put(attribute.getGuid, attribute)
  /** Null when absent. */
  def getAttribute(guid: UUID): Attribute = attributes.get(guid)

  def getParentAssociations: java.lang.Iterable[Association] = parentAssociations.values()
  def addParentAssociation(association: Association): Unit = parentAssociations.put(association.guid, association)
  /** Null when absent. */
  def getParentAssociation(guid: UUID): Association = parentAssociations.get(guid)

  def getChildAssociations: java.lang.Iterable[Association] =
    entitiesOfModel.flatMap(_.parentAssociations.values().asScala).filter(_.childEntity.guid == guid).toSeq.asJava

  def getSubEntities: java.lang.Iterable[Entity] = entitiesOfModel.filter(_.superEntityGuid == guid).toSeq.asJava

  def getIndices: Collection[EntityIndex] = indices.values()
  def addIndex(index: EntityIndex): Unit = indices.put(index.getGuid, index)
  def getIndex(guid: UUID): Option[EntityIndex] = Option(indices.get(guid))

  def uniqueConstraintsList: Iterable[UniqueConstraint] = uniqueConstraints

  private def entitiesOfModel: Iterable[Entity] = if (model == null) Nil else model.getEntities.asScala
}
