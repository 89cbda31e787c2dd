/*
 * Rebuilds a Select plan as a legacy select query. It sets the from location, the columns with
 * their optional aliases, the sort terms, and the limit and offset in turn.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.query.plans.Select

/**
 * Converts a Select into a legacy OQL query; the entity must be a persistable one of the model.
 */
class ToLegacyOqlConverter(domainModelUtil: IDomainModelUtil, mapper: Option[Mapper], dbmsType: Option[DbmsType], useDatabaseNames: Boolean) {

  def convert(select: Select): SelectQuery = {
    // The query names the entity as the persistable meta object returns it, not as written in the
    // Select.
    val entity = domainModelUtil.getPersistableMetaObject(select.entity).getName
    val query = new SelectQuery()
    query.setFrom(new FromClause(select.alias.fold(new FromLocation(entity))(new FromLocation(entity, _))))
    val columns = new SelectColumns()
    select.columns.foreach(c => columns.addColumns(c.alias.fold(new SelectorLocation(c.path))(new SelectorLocation(c.path, _))))
    query.setSelectColumns(columns)
    // With no sort in the plan, the order-by terms stay unset instead of being set to an empty
    // list.
    if (select.orderBy.nonEmpty) {
      val terms = new OrderByTerms()
      select.orderBy.foreach { o =>
        terms.addTerm(new OrderByTerm(new SelectorLocation(o.path))
          .setDirection(if (o.ascending) OrderByTerm.OrderByType.ASCENDING else OrderByTerm.OrderByType.DESCENDING))
      }
      query.setOrderByTerms(terms)
    }
    // Limit and offset are set only when the plan holds them, so the query's own values stay
    // otherwise.
    select.limit.foreach(l => query.setLimit(l))
    select.offset.foreach(o => query.setOffset(o))
    query
  }
}
