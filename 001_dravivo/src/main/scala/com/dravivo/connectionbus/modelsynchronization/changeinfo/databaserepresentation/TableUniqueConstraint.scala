/*
 * Holds a unique constraint with its owning table and ordered columns; toString gives a readable
 * summary for logs, not runnable DDL.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import scala.jdk.CollectionConverters._

case class TableUniqueConstraint(name: String, table: Table, columns: Seq[Column]) {
  def asJavaColumns(): java.util.List[Column] = columns.asJava

  override def toString: String =
    s"UNIQUE CONSTRAINT $name ON ${table.getTableName} (${columns.map(_.getColumnName).mkString(", ")})"
}
