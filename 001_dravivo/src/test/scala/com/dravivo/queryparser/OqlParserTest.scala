/*
 * Parses OQL queries and checks the text their model prints back. Keywords and function names come
 * out upper-case, and parameters print as ?. An ORDER BY item with no direction gains ASC, and
 * arithmetic inside a comparison is put in parentheses. A syntax error must surface as
 * ConnectionBusRuntimeException carrying the parser's own message.
 */
package com.dravivo.queryparser

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class OqlParserTest {
  /**
   * Both nulls are passed as they stand, and the silent log manager keeps parse logging off.
   */
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def parsesOqlAndGivesItBack(): Unit = {
    // One query covers joins along association paths, parameters, LIKE, date and string functions,
    // CAST, IN with a list and with a subquery, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET.
    val query = parser.parseOQLQuery(
      "Select o.Number as Nr, c.Name, count(o.ID) as Cnt, sum(o.Total) as Total " +
        "from Sales.Invoice as o inner join o/Sales.Invoice_Customer/Sales.Customer as c " +
        "left outer join o/Sales.Invoice_Line/Sales.Line as l " +
        "where o.Total > $minTotal and (c.Name like 'a%' or c.Name = null) " +
        "and datepart(year, o.Date) = 2024 and datediff(day, o.Date, $now) < 30 " +
        "and round(o.Total, 2) >= 1.5 and coalesce(c.Name, 'x') != 'y' and length(c.Name) > 3 " +
        "and cast(o.Nr as string) in ('1', '2') and o.Date >= rangebegin($period) and o.Date < rangeend($period) " +
        "and o.ID in (select l2.Invoice from Sales.Line as l2 where l2.Amount * 2 > 10) " +
        "group by o.Number, c.Name having count(o.ID) > 1 " +
        "order by Total desc, c.Name limit 10 offset 20")
    // Parameters print as "?", and CAST prints its type without AS, as the model's toString writes them.
    assertEquals(
      "SELECT o.Number AS Nr, c.Name, COUNT(o.ID) AS Cnt, SUM(o.Total) AS Total " +
        "FROM Sales.Invoice AS o INNER JOIN o/Sales.Invoice_Customer/Sales.Customer AS c " +
        "LEFT OUTER JOIN o/Sales.Invoice_Line/Sales.Line AS l " +
        "WHERE o.Total > ? AND (c.Name LIKE 'a%' OR c.Name = NULL) " +
        "AND DATEPART(YEAR, o.Date) = 2024 AND DATEDIFF(DAY, o.Date, ?) < 30 " +
        "AND ROUND(o.Total, 2) >= 1.5 AND COALESCE(c.Name, 'x') != 'y' AND LENGTH(c.Name) > 3 " +
        "AND CAST(o.Nr STRING) IN ('1', '2') AND o.Date >= RANGEBEGIN(?) AND o.Date < RANGEEND(?) " +
        "AND o.ID IN (SELECT l2.Invoice FROM Sales.Line AS l2 WHERE (l2.Amount * 2) > 10) " +
        "GROUP BY o.Number, c.Name HAVING COUNT(o.ID) > 1 " +
        "ORDER BY Total DESC, c.Name ASC LIMIT 10 OFFSET 20",
      query.toString)
    // A CASE expression prints the same with or without an alias.
    assertEquals("SELECT CASE WHEN o.Total > 100 THEN 'big' ELSE 'small' END FROM Sales.Invoice AS o",
      parser.parseOQLQuery("SELECT CASE WHEN o.Total > 100 THEN 'big' ELSE 'small' END FROM Sales.Invoice AS o").toString)
    assertEquals("SELECT CASE WHEN o.Total > 100 THEN 'big' ELSE 'small' END AS Size FROM Sales.Invoice AS o",
      parser.parseOQLQuery("SELECT CASE WHEN o.Total > 100 THEN 'big' ELSE 'small' END AS Size FROM Sales.Invoice AS o").toString)
    // NOT before a bare boolean column negates it, and a minus before a boolean literal flips it.
    assertEquals("SELECT o.Nr FROM Sales.Invoice AS o WHERE NOT o.Paid = true AND o.Open = true",
      parser.parseOQLQuery("SELECT o.Nr FROM Sales.Invoice AS o WHERE NOT o.Paid AND o.Open = -false").toString)
  }

  @Test
  def reportsSyntaxErrorsWithTheParserMessage(): Unit = {
    val e = assertThrows(classOf[ConnectionBusRuntimeException],
      () => parser.parseOQLQuery("select o.Name from Sales.Invoice o where"))
    assertTrue(e.getMessage.endsWith("line 1:40 no viable alternative at input '<EOF>'"), e.getMessage)
  }
}
