package com.dravivo.datastorage.query.plans

/**
 * A query plan that reads attributes of one entity: the columns (attribute paths with an optional
 * alias), the sort and the page.
 */
case class Select(entity: String,
                  alias: Option[String],
                  columns: List[Select.Column],
                  orderBy: List[Select.Order] = Nil,
                  limit: Option[Long] = None,
                  offset: Option[Long] = None)

object Select {
  case class Column(path: String, alias: Option[String] = None)

  case class Order(path: String, ascending: Boolean = true)
}
