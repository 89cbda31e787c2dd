/*
 * Checks the SQL Server renderer chosen by the configurator on a query with a time-zone-bound
 * DATEPART, LIKE and paging. Paging wraps the query in two subqueries that number the rows with
 * ROW_NUMBER.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.connectionbus.connections.jdbc.DbmsType
import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration
import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration.withTimeZone
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SqlServerRenderingTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def rendersDatePartInWindowsTimeZoneAndPagingByRowNumber(): Unit = {
    val renderer = ServerConfiguration.configurator(DbmsType.SQLSERVER).getDmlRenderer
    val sql = renderer.render(withTimeZone(parser.parseOQLQuery(
      "SELECT DATEPART(YEAR, o.Date) AS Y FROM Sales.Invoice AS o WHERE o.Name LIKE 'a%' ORDER BY Y LIMIT 10 OFFSET 20"), "Europe/Amsterdam"))
    // Europe/Amsterdam appears under the name 'W. Europe Standard Time' after AT TIME ZONE 'UTC'.
    // LIKE stays plain here, with no UPPER.
    assertEquals("SELECT * FROM (SELECT [Y], ROW_NUMBER() OVER ( ORDER BY [Y] ASC) AS _ROWNUMBER FROM (" +
      "SELECT DATEPART(year, [o].[Date] AT TIME ZONE 'UTC' AT TIME ZONE 'W. Europe Standard Time') [Y] " +
      "FROM [Sales.Invoice] [o] WHERE [o].[Name] LIKE ?) AS _T1) AS _T2 WHERE _ROWNUMBER >= ? AND _ROWNUMBER < ?",
      sql.toString.replaceAll("\\s*\\R\\s*", " ").trim)
    // OFFSET 20 and LIMIT 10 become row-number bounds: from 21 (20 + 1) up to, but not including,
    // 31 (20 + 10 + 1). Both are bound after the LIKE pattern.
    assertEquals(List("a%", 21, 31), sql.getParameterValues.asScala.map(_.getParameterValue).toList)
  }
}
