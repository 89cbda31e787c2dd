/*
 * Checks the SQL text and the bound values that the DB2 renderer builds from one parsed OQL query.
 * Before rendering, withTimeZone attaches the zone to the query's DATEPART call.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration.withTimeZone
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlMapper
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DB2RenderingTest {
  /**
   * The parser gets null for its first two constructor arguments, and only parseOQLQuery is called
   * on it.
   */
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def rendersDatePartThroughSchemaFunctionAndPagingAsOffsetFetch(): Unit = {
    // No DB2 mapper exists; the renderer takes the names as the query gives them.
    val renderer = new DB2Renderer(new PostgreSqlMapper, "APP", SilentLogManager.logNode)
    val sql = renderer.render(withTimeZone(parser.parseOQLQuery(
      "SELECT DATEPART(YEAR, o.Date) AS Y FROM Sales.Invoice AS o WHERE o.Name LIKE 'a%' ORDER BY Y LIMIT 10 OFFSET 20"), "Europe/Amsterdam"))
    // Each line break, with the whitespace around it, collapses to one space, so the expected SQL
    // can be a single line. The "APP" schema given to the renderer is what qualifies the time-zone
    // function.
    assertEquals("SELECT EXTRACT(YEAR FROM \"APP\".\"MX_TOLOCALDATETIME\"(\"o\".\"Date\", 'Europe/Amsterdam')) AS \"Y\" FROM \"Sales.Invoice\" \"o\" " +
      "WHERE UPPER(\"o\".\"Name\") LIKE UPPER(?) ORDER BY \"Y\" ASC OFFSET ? ROWS FETCH FIRST ? ROWS ONLY",
      sql.toString.replaceAll("\\s*\\R\\s*", " ").trim)
    // The LIKE pattern binds first, then the offset 20, then the row count 10, the same order as
    // the three question marks.
    assertEquals(List("a%", 20, 10), sql.getParameterValues.asScala.map(_.getParameterValue).toList)
  }
}
