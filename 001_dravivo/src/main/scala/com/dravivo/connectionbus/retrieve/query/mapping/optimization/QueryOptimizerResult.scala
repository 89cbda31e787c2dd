/*
 * Holds what a query optimization yields: the selector locations of id references grouped by name,
 * and the select columns, join clause and where clause.
 */
package com.dravivo.connectionbus.retrieve.query.mapping.optimization

import com.dravivo.connectionbus.retrieve.query.oql.{JoinClause, SelectColumns, SelectorLocation, WhereClause}
import com.dravivo.connectionbus.util.MultiValueMap

case class QueryOptimizerResult(idReferences: MultiValueMap[String, SelectorLocation],
                                selectColumns: SelectColumns,
                                joinClause: JoinClause,
                                whereClause: WhereClause)
