/*
 * Parses an OQL query and converts it into a Select plan, checking every field of the plan. It
 * then converts the plan back and expects the exact OQL text it started from. A query with a WHERE
 * clause is refused, because the plan has no place for a condition. Both converters target HSQLDB.
 */
package com.dravivo.connectionbus.retrieve.queryconverters

import java.lang.reflect.{InvocationHandler, Proxy}
import java.util.TimeZone

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

/** Job 8's conversion: a parsed OQL query goes to a query plan and back unchanged. */
class QueryConvertersTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)
  /**
   * The proxy meta object answers only getName, returning the name it was looked up by. Any other
   * call throws UnsupportedOperationException, so a conversion that needs more of the domain model
   * fails here.
   */
  private val domainModelUtil: IDomainModelUtil = name => Proxy.newProxyInstance(getClass.getClassLoader,
    Array[Class[_]](classOf[IMetaObject]), ((_, m, _) => if (m.getName == "getName") name
    else throw new UnsupportedOperationException(m.getName)): InvocationHandler).asInstanceOf[IMetaObject]
  private val from = new FromLegacyOqlConverter(TimeZone.getTimeZone("UTC"), Some(DbmsType.HSQLDB))
  private val to = new ToLegacyOqlConverter(domainModelUtil, None, Some(DbmsType.HSQLDB), false)

  @Test
  def convertsBothWays(): Unit = {
    val oql = "SELECT o.Number AS Nr, o.Note FROM Shop.Invoice AS o ORDER BY o.Number DESC, o.Note ASC LIMIT 10 OFFSET 20"
    val select = from.convert(parser.parseOQLQuery(oql))
    // An order with no direction is ascending. LIMIT 10 and OFFSET 20 become Some(10L) and
    // Some(20L).
    assertEquals(Select("Shop.Invoice", Some("o"), List(Select.Column("o.Number", Some("Nr")), Select.Column("o.Note")),
      List(Select.Order("o.Number", ascending = false), Select.Order("o.Note")), Some(10L), Some(20L)), select)
    // The round trip must reproduce the input text character for character.
    assertEquals(oql, to.convert(select).toString)
  }

  @Test
  def refusesWhatAPlanCannotHold(): Unit = {
    // The condition o.Number > 3 cannot be held by the plan, so the conversion throws.
    assertThrows(classOf[DravivoDataStorageRuntimeException],
      () => from.convert(parser.parseOQLQuery("SELECT o.Number FROM Shop.Invoice AS o WHERE o.Number > 3")))
  }
}
