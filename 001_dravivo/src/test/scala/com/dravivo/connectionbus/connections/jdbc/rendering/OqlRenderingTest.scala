/*
 * Compares the HSQLDB and PostgreSQL renderers on a parsed SELECT with aggregation, filtering,
 * grouping, ordering and paging, and on a DELETE built from OQL objects. The expected SELECT is
 * one shared string with a %s for the LIKE operator, because that operator is where the two DBMSs
 * differ. flat turns the multi-line output into one line so it can be compared.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering

import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.{HsqldbMapper, HsqldbRenderer}
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.{PostgreSqlMapper, PostgreSqlRenderer}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OqlRenderingTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)
  /**
   * Both renderers are shared by the tests in this class.
   */
  private val hsqldb = new HsqldbRenderer(new HsqldbMapper)
  private val postgres = new PostgreSqlRenderer(new PostgreSqlMapper)

  /**
   * Replaces each line break and the whitespace around it with one space. Unlike the per-DBMS
   * tests, it does not trim the result.
   */
  private def flat(sql: QueryStringBuilder) = sql.toString.replaceAll("\\s*\\R\\s*", " ")

  @Test
  def rendersParsedSelectQueryForEachDbms(): Unit = {
    val oql = "SELECT o.Number AS Nr, count(o.ID) AS Cnt FROM Sales.Invoice AS o " +
      "WHERE o.Total > 10 AND o.Name LIKE 'a%' GROUP BY o.Number ORDER BY Nr DESC LIMIT 10 OFFSET 20"
    // The literal 10 stays in the text, while the LIKE pattern, LIMIT and OFFSET each become a
    // question mark.
    val body = "SELECT \"o\".\"Number\" AS \"Nr\", COUNT(\"o\".\"ID\") AS \"Cnt\" FROM \"Sales.Invoice\" \"o\" " +
      "WHERE \"o\".\"Total\" > 10 AND \"o\".\"Name\" %s ? GROUP BY \"o\".\"Number\" ORDER BY \"Nr\" DESC LIMIT ? OFFSET ?"
    val h = hsqldb.render(parser.parseOQLQuery(oql))
    assertEquals(body.format("LIKE"), flat(h))
    // Only the first bound value, the LIKE pattern, is checked.
    assertEquals("a%", h.getParameterValues.get(0).getParameterValue)
    // PostgreSQL compares case-insensitively with ILIKE.
    assertEquals(body.format("ILIKE"), flat(postgres.render(parser.parseOQLQuery(oql))))
  }

  @Test
  def rendersDeleteWithItsValueAsParameter(): Unit = {
    // The table and column names given here appear in the SQL exactly as given, only quoted.
    val delete = new DeleteQuery()
    delete.setLocation(new FromLocation("sales$invoice"))
    val where = new WhereClause()
    val term = new WhereTerm()
    term.setLeftElementField(new SelectorLocation("name"))
    term.setRightElementField(new ValueString("x"))
    where.addItem(term)
    delete.setWhereClause(where)
    // Both renderers must produce the same text and bind "x" as the first parameter.
    for (renderer <- Seq(hsqldb, postgres)) {
      val sql = renderer.render(delete)
      assertEquals("DELETE FROM \"sales$invoice\" WHERE \"name\" = ?", flat(sql))
      assertEquals("x", sql.getParameterValues.get(0).getParameterValue)
    }
  }
}
