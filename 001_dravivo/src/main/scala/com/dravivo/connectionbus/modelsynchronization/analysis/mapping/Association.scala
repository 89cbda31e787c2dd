package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

/**
 * An association with its table, its two id columns and, where set, its index names (else null).
 * A concrete association has a table of its own.
 */
case class Association(guid: UUID, associationName: String, tableName: String,
                       parentEntity: Entity, childEntity: Entity,
                       parentColumnName: String, childColumnName: String,
                       pkIndexName: String, indexName: String,
                       uniqueConstraints: Seq[UniqueConstraint] = Nil,
                       isConcrete: Boolean = true) {
  def uniqueConstraintsList: Iterable[UniqueConstraint] = uniqueConstraints
}
