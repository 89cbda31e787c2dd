package com.dravivo.queryparser

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery

/**
 * The outcome of parsing a query; orElse gives the query when the result holds none.
 */
trait QueryParseResult {
  def getSelectQuery(orElse: () => SelectQuery): SelectQuery
}

case class SelectQueryResult(selectQuery: SelectQuery) extends QueryParseResult {
  override def getSelectQuery(orElse: () => SelectQuery): SelectQuery = selectQuery
}
