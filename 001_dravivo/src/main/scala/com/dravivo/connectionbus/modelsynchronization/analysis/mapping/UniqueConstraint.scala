package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

/** A unique constraint of a table: its database name and the database names of its columns. */
case class UniqueConstraint(name: String, columnNames: List[String])
