/*
 * Checks that a legacy select query has a plain shape and rebuilds it as a Select plan. The query
 * must have no distinct, union, join, where, grouping or having. It must have exactly one from
 * location, and its columns and sort fields must all be selector locations. Any other shape ends
 * in a DravivoDataStorageRuntimeException that names the query.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util.TimeZone

import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.retrieve.query.oql.{FromLocation, OrderByTerm, SelectQuery, SelectorLocation}
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import com.dravivo.datastorage.query.plans.Select

import scala.jdk.CollectionConverters._

/**
 * Converts a legacy OQL query of one entity with plain attribute columns, sort and page into a
 * Select; other queries are refused.
 */
class FromLegacyOqlConverter(timeZone: TimeZone, dbmsType: Option[DbmsType]) {

  def convert(query: SelectQuery): Select = {
    if (query.isDistinct || query.isUnion || query.getJoin != null || query.getWhere != null || query.getGroupColumns != null || query.getHaving != null)
      unsupported(query)
    // A null from clause gives an empty list, so it is refused, just as two or more elements are.
    val from = Option(query.getFrom).map(_.getElements.asScala.toList).getOrElse(Nil) match {
      case List(location: FromLocation) => location
      case _ => unsupported(query)
    }
    // Columns are read by index; a null column list gives no columns rather than an error.
    val columns = (0 until Option(query.getSelectColumns).map(_.size).getOrElse(0)).map(query.getSelectColumns.get).map {
      case location: SelectorLocation => Select.Column(location.getName, Option(location.getAlias))
      case _ => unsupported(query)
    }.toList
    val orderBy = Option(query.getOrderByTerms).map(_.iterator.asScala.toList).getOrElse(Nil).map { term =>
      term.getField match {
        // Any direction other than DESCENDING, a null one included, becomes ascending.
        case location: SelectorLocation => Select.Order(location.getName, term.getDirection != OrderByTerm.OrderByType.DESCENDING)
        case _ => unsupported(query)
      }
    }
    // A limit or offset that is null, zero or negative is left out of the plan.
    Select(from.getName, Option(from.getAlias), columns, orderBy,
      Option(query.getLimit).filter(_ > 0), Option(query.getOffset).filter(_ > 0))
  }

  private def unsupported(query: SelectQuery): Nothing =
    throw new DravivoDataStorageRuntimeException(s"The query cannot be converted to a query plan: $query")
}
