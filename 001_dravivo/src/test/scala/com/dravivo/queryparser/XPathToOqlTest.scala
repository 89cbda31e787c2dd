/*
 * Converts XPath queries to OQL and compares the printed text case by case. Parameters come from a
 * ParameterMap holding only minTotal. The cases cover string and date functions, empty tests,
 * reverse association steps, predicates that become IN subqueries, and the aggregates COUNT and
 * SUM. Generated aliases are numbered x1, x2, x3 in the order they arise. The last test builds the
 * converter directly and expects arithmetic inside a predicate to be refused.
 */
package com.dravivo.queryparser

import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.datastorage.exception.LimitedXPathViolationException
import com.dravivo.queryparser.xpath.XPathToOqlConverter
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class XPathToOqlTest {
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  @Test
  def convertsXPathToOql(): Unit = {
    // Only minTotal is bound: $minTotal prints as ?, while $unknown has no entry and turns into IS
    // NULL.
    val parameters = new ParameterMap()
    parameters.put("minTotal", 5L)
    // contains, starts-with and ends-with become LIKE patterns; the underscore in a_b is escaped,
    // giving '%a\_b%'. false() becomes false = true, and an association step walked backwards is
    // written with @.
    Seq(
      "//Sales.Invoice" -> "SELECT Sales.Invoice/* FROM Sales.Invoice",
      "//Sales.Invoice[contains(Name, 'a_b')][starts-with(Code, 'X')][ends-with(Code, 'Y')]" ->
        ("SELECT Sales.Invoice/* FROM Sales.Invoice WHERE Sales.Invoice/Name LIKE '%a\\_b%' " +
          "AND Sales.Invoice/Code LIKE 'X%' AND Sales.Invoice/Code LIKE '%Y'"),
      "//Sales.Invoice[not(Paid = true())][year-from-dateTime(Date) = 2024][string-length(Code) > 3 or false()]" ->
        ("SELECT Sales.Invoice/* FROM Sales.Invoice WHERE NOT Sales.Invoice/Paid = true " +
          "AND DATEPART(YEAR, Sales.Invoice/Date) = 2024 AND (LENGTH(Sales.Invoice/Code) > 3 OR false = true)"),
      "//Sales.Invoice[Total >= $minTotal][Note = empty][Total > -1.5][Sales.Invoice_Customer = $unknown]" ->
        ("SELECT Sales.Invoice/* FROM Sales.Invoice WHERE Sales.Invoice/Total >= ? AND Sales.Invoice/Note IS NULL " +
          "AND Sales.Invoice/Total > -1.5 AND Sales.Invoice/Sales.Invoice_Customer IS NULL"),
      "//Sales.Invoice/Sales.Invoice_Customer/Sales.Customer[Name != empty]" ->
        ("SELECT Sales.Customer/* FROM Sales.Customer INNER JOIN Sales.Customer/@Sales.Invoice_Customer/Sales.Invoice " +
          "WHERE NOT Sales.Customer/Name IS NULL"),
      "//Sales.Customer[Sales.Invoice_Customer/Sales.Invoice[Total > 10]/Sales.Invoice_Line/Sales.Line/Amount > 2]" ->
        ("SELECT Sales.Customer/* FROM Sales.Customer WHERE Sales.Customer.ID IN (SELECT x1Sales.Customer.ID " +
          "FROM Sales.Customer AS x1Sales.Customer INNER JOIN x1Sales.Customer/Sales.Invoice_Customer/Sales.Invoice " +
          "INNER JOIN Sales.Invoice/Sales.Invoice_Line/Sales.Line WHERE (Sales.Invoice/Total > 10) AND Sales.Line/Amount > 2)"),
      "count(//Sales.Invoice[Total > 5])" ->
        "SELECT COUNT(DISTINCT Sales.Invoice/ID) AS x1COUNT FROM Sales.Invoice WHERE Sales.Invoice/Total > 5",
      "sum(//Sales.Invoice[Total > 5]/Total)" ->
        "SELECT SUM(Sales.Invoice/Total) AS x1SUM FROM Sales.Invoice WHERE Sales.Invoice/Total > 5",
      "count(//Sales.Customer[Sales.Invoice_Customer/Sales.Invoice/Total > 2]/Sales.Invoice_Customer/Sales.Invoice[Total > 5])" ->
        ("SELECT COUNT(DISTINCT Sales.Invoice/ID) AS x1COUNT FROM Sales.Invoice INNER JOIN Sales.Invoice/@Sales.Invoice_Customer/Sales.Customer " +
          "WHERE Sales.Invoice/Total > 5 AND Sales.Customer.ID IN (SELECT x2Sales.Customer.ID FROM Sales.Customer AS x2Sales.Customer " +
          "INNER JOIN x2Sales.Customer/Sales.Invoice_Customer/Sales.Invoice AS x3Sales.Invoice WHERE x3Sales.Invoice/Total > 2)")
    ).foreach { case (xpath, oql) => assertEquals(oql, parser.parseXPathQuery(xpath, parameters).toString, xpath) }
    // An entity already among the from names gets an alias, and its predicates still apply.
    assertEquals("SELECT x1Sales.Invoice/* FROM Sales.Invoice AS x1Sales.Invoice WHERE x1Sales.Invoice/Total > 5",
      parser.parseXPathQuery("//Sales.Invoice[Total > 5]", parameters, Set("Sales.Invoice")).toString)
  }

  /**
   * The converter is built with a null first argument, the silent log node, the XPath and three
   * booleans, and convert is expected to throw for Total + 1.
   */
  @Test
  def limitedXPathRefusesArithmeticWhereTheLimitIsOn(): Unit = {
    val xpath = "//Sales.Invoice[Total + 1 > 5]"
    assertThrows(classOf[LimitedXPathViolationException], () =>
      new XPathToOqlConverter(null, SilentLogManager.logNode, xpath, null, null, false, true, true).convert())
  }
}
