package com.dravivo.datastorage.model

import java.util.UUID

class Model

object Model {
  val IdAttributeName: String = "ID"

  case class ModelEntityType(id: UUID, name: String)

  case class ModelAttributeType(name: String, parent: ModelEntityType)

  case class ModelAssociationType(id: UUID, name: String, parent: ModelEntityType, child: ModelEntityType)
}
