package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

/**
 * A unique constraint of a table: its database name, the database names of its columns, and the
 * guid of the entity or association that owns the table.
 */
case class UniqueConstraint(name: String, columnNames: List[String], ownerGuid: UUID)
