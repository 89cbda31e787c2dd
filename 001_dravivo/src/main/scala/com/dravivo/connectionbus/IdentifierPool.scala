package com.dravivo.connectionbus

import java.util.UUID

/**
 * Hands out object ids. The highest 16 bits of an id are the short id of its entity, the rest
 * numbers the objects of that entity.
 */
trait IdentifierPool {
  def newIdentifier(entityId: Short): Long

  def entityNamesById(): Map[Short, String]

  def entityIdsByUUID(): Map[UUID, Short]
}
