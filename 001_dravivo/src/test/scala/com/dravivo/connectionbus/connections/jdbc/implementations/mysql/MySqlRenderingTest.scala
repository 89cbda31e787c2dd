/*
 * Checks that the MySQL renderer quotes names with back quotes, turns DATEDIFF into TIMESTAMPDIFF
 * and pages with LIMIT offset, count.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.connectionbus.connections.jdbc.implementations.ServerConfiguration.withTimeZone
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlMapper
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class MySqlRenderingTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def rendersBackQuotedNamesAndLimitOffsetFirst(): Unit = {
    // No MySQL mapper exists; the renderer takes the names as the query gives them.
    val sql = new MySqlRenderer(new PostgreSqlMapper).render(withTimeZone(parser.parseOQLQuery(
      "SELECT o.Number AS Nr FROM Sales.Invoice AS o WHERE DATEDIFF(DAY, o.Date, o.Due) > 3 ORDER BY Nr LIMIT 10 OFFSET 20"), "UTC"))
    // The literal 3 in the comparison stays in the text, while LIMIT 10 OFFSET 20 from the OQL
    // becomes LIMIT ?, ? with the offset placeholder first.
    assertEquals("SELECT `o`.`Number` AS `Nr` FROM `Sales.Invoice` `o` WHERE TIMESTAMPDIFF(DAY, `o`.`Date`, `o`.`Due`) > 3 ORDER BY `Nr` ASC LIMIT ?, ?",
      sql.toString.replaceAll("\\s*\\R\\s*", " ").trim)
    // The values are 20 and then 10, offset before row count, the reverse of their order in the
    // OQL text.
    assertEquals(List(20, 10), sql.getParameterValues.asScala.map(_.getParameterValue).toList)
  }
}
