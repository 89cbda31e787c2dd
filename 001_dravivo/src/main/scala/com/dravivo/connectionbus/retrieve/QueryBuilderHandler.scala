/*
 * Turns the Select held by a QueryBuilder into a bus select query, sends it as an internal OQL get
 * request under a new system context, and flattens every returned table into one list of rows.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.datastorage.{QueryBuilder, Row}
import com.dravivo.queryparser.SelectQueryResult

import scala.jdk.CollectionConverters._

/**
 * Runs the query of a QueryBuilder through the bus in a system context and returns its rows.
 */
object QueryBuilderHandler {
  def executeQuery(queryBuilder: QueryBuilder, connectionBus: ConnectionBusImpl): List[Row] = {
    val request = new InternalOqlGetRequest()
    request.setQuery(SelectQueryResult(connectionBus.convertToSelectQuery(queryBuilder.select)))
    connectionBus.doRequest(connectionBus.getCore.createSystemContext(), request).toList.flatMap { table =>
      // Each table is cast to InternalDataTable, so a table of another class fails with a
      // ClassCastException. Aggregate rows are dropped, so only plain result rows come back.
      table.asInstanceOf[InternalDataTable].getRows.asScala.toList.filterNot(_.isAggregateRow)
    }
  }
}
