package com.dravivo.datastorage.model

import java.util.UUID

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}

/**
 * The persistable entity types of the domain model and the associations between them, by name.
 */
class Model(entityTypes: Seq[ModelEntityType], associationTypes: Seq[ModelAssociationType]) {
  val entityTypesByName: Map[String, ModelEntityType] = entityTypes.map(entityType => entityType.name -> entityType).toMap

  val associationTypesByName: Map[String, ModelAssociationType] =
    associationTypes.map(associationType => associationType.name -> associationType).toMap

  def get(entityName: String): Option[ModelEntityType] = entityTypesByName.get(entityName)
}

object Model {
  val IdAttributeName: String = "ID"

  case class ModelEntityType(id: UUID, name: String)

  case class ModelAttributeType(name: String, parent: ModelEntityType)

  case class ModelAssociationType(id: UUID, name: String, parent: ModelEntityType, child: ModelEntityType)
}
