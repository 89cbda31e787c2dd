package com.dravivo.connectionbus.mapping

/** Identifies a unique constraint by its table and columns, independent of its database name. */
case class UniqueConstraintKey(tableName: String, columnNames: List[String]) {
  def keyName: String = (tableName :: columnNames).mkString("_")
}
