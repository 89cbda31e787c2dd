/*
 * An immutable builder for a one-entity Select. Each call returns a new builder whose plan has
 * more columns or sort terms, or a new page.
 */
package com.dravivo.datastorage

import com.dravivo.datastorage.query.plans.Select

/**
 * Builds a Select of one entity step by step.
 */
case class QueryBuilder(select: Select) {
  def columns(paths: String*): QueryBuilder = copy(select.copy(columns = select.columns ++ paths.map(Select.Column(_))))
  def orderBy(path: String, ascending: Boolean = true): QueryBuilder = copy(select.copy(orderBy = select.orderBy :+ Select.Order(path, ascending)))
  /**
   * A later page call replaces the earlier offset and limit.
   */
  def page(offset: Long, limit: Long): QueryBuilder = copy(select.copy(offset = Some(offset), limit = Some(limit)))
}

object QueryBuilder {
  def from(entity: String): QueryBuilder = QueryBuilder(Select(entity, None, Nil))
}
