package com.dravivo.datastorage

/**
 * A result row: values by column index or name, and the entity the row belongs to.
 */
trait Row {
  def apply(columnIndex: Int): AnyRef
  def apply(attributeName: String): AnyRef
  def entityName(): String
}
