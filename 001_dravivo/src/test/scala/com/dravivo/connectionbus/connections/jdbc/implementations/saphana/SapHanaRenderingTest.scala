/*
 * Checks the SAP HANA renderer on two queries: a parsed one with a time-zone-bound DATEPART, LIKE
 * and paging, and a hand-built one that asks for a sequence's next value.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration.withTimeZone
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlMapper
import com.dravivo.connectionbus.retrieve.query.oql.{ExtendedFunction, SelectColumns, SelectQuery, ValueString}
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SapHanaRenderingTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def rendersDatePartInLocalTimeAndNextValueFromDummy(): Unit = {
    // No SAP HANA mapper exists; the renderer takes the names as the query gives them.
    val renderer = new SapHanaDmlRenderer(new PostgreSqlMapper, SilentLogManager.logNode)
    val sql = renderer.render(withTimeZone(parser.parseOQLQuery(
      "SELECT DATEPART(YEAR, o.Date) AS Y FROM Sales.Invoice AS o WHERE o.Name LIKE 'a%' LIMIT 10 OFFSET 20"), "Europe/Amsterdam"))
    // Paging stays in the text as LIMIT 10 OFFSET 20 instead of becoming parameters. The date
    // passes through UTCTOLOCAL with the zone name and 'platform' before EXTRACT.
    assertEquals("SELECT EXTRACT(YEAR FROM  UTCTOLOCAL(\"o\".\"Date\", 'Europe/Amsterdam', 'platform')) AS \"Y\" FROM \"Sales.Invoice\" \"o\" " +
      "WHERE UPPER(\"o\".\"Name\") LIKE UPPER(?) LIMIT 10 OFFSET 20",
      sql.toString.replaceAll("\\s*\\R\\s*", " ").trim)
    // Only the LIKE pattern is bound, since the LIMIT and OFFSET numbers are written into the SQL.
    assertEquals(List("a%"), sql.getParameterValues.asScala.map(_.getParameterValue).toList)
    // A sequence value without a FROM clause reads from DUMMY.
    val next = new SelectQuery()
    // Built by hand with no FROM location: a single ExtendedFunction named nextvalue whose one
    // item is the sequence name.
    next.setSelectColumns(new SelectColumns(new ExtendedFunction("nextvalue").addItem(new ValueString("Sales$Seq"))))
    // The sequence name is quoted and read through .nextval.
    assertEquals("SELECT \"Sales$Seq\".nextval FROM DUMMY", renderer.render(next).toString.trim)
  }
}
