/*
 * Checks the SQL from the renderer that the connection bus picks for Oracle, for a query with
 * LIKE, descending order and paging.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class OracleRenderingTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def rendersLikeUpperCasedAndPagingAsOffsetFetch(): Unit = {
    // The renderer comes from the configurator rather than a constructor, so the test also covers
    // which renderer the bus chooses for ORACLE.
    val renderer = ServerConfiguration.configurator(DbmsType.ORACLE).getDmlRenderer
    val sql = renderer.render(parser.parseOQLQuery(
      "SELECT o.Number AS Nr FROM Sales.Invoice AS o WHERE o.Name LIKE 'a%' ORDER BY Nr DESC LIMIT 10 OFFSET 20"))
    // Column aliases have no AS here. The double space before FETCH is part of the rendered text,
    // because the normalising only touches whitespace around line breaks.
    assertEquals("SELECT \"o\".\"Number\" \"Nr\" FROM \"Sales.Invoice\" \"o\" WHERE UPPER(\"o\".\"Name\") LIKE UPPER(?) " +
      "ORDER BY \"Nr\" DESC OFFSET ? ROWS  FETCH FIRST ? ROWS ONLY",
      sql.toString.replaceAll("\\s*\\R\\s*", " ").trim)
    assertEquals(List("a%", 20, 10), sql.getParameterValues.asScala.map(_.getParameterValue).toList)
  }
}
