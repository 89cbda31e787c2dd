/*
 * Runs OQL text queries through the core against the shop data and checks the typed rows that come
 * back. One request combines a parameter, sorting, paging, a total count and an aggregate row.
 * GROUP BY and DISTINCT queries must keep their ORDER BY on both HSQLDB and PostgreSQL. Each test
 * starts a licensed runtime, fills ShopData's four purchases, builds a request and reads a data
 * table.
 */
package com.dravivo.basis.component

import java.util.LinkedHashMap

import com.dravivo.basis.connectionbus.requests.{AggregateFunction, RetrievalSchema}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class OqlRetrievalTest {
  @Test
  def aQueryWithParametersPagingSortingCountAndAnAggregateRowReturnsTypedRows(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("oql")))
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    ShopData.fill(core, context)

    val request = core.createOQLTextGetRequest()
    // $least is a named OQL parameter bound from the parameter map; the string has no s prefix, so
    // Scala does not interpolate it.
    request.setQuery("SELECT o.Number AS Number, o.Amount AS Amount, c.Name AS Customer FROM Shop.Purchase o " +
      "INNER JOIN o/Shop.Purchase_Customer/Shop.Customer c WHERE o.Amount >= $least")
    val parameters = request.createParameterMap()
    // BigDecimal matches the Decimal attribute Amount.
    parameters.put("least", new java.math.BigDecimal("20"))
    request.setParameters(parameters)
    val schema = core.createRetrievalSchema().asInstanceOf[RetrievalSchema]
    // The purchases of at least 20 are 2, 3 and 4, which this sort orders as 4, 3, 2. Offset 1
    // skips 4, and amount 2 keeps 3 and 2.
    schema.addSortExpression("Number", SortDirection.DESC)
    schema.setOffset(1)
    schema.setAmount(2)
    // A LinkedHashMap keeps the column order of the aggregate row definition.
    val sum = new LinkedHashMap[String, AggregateFunction]()
    sum.put("Amount", AggregateFunction.SUM)
    schema.addAggregateRowDefinition(sum)
    request.setRetrievalSchema(schema)
    // The total counts all matching rows regardless of offset and amount: 3 here.
    request.setRetrieveCount(true)

    val table = core.retrieveOQLDataTable(context, request)
    // Aggregate rows come back among the data rows in getRows, so partition separates them.
    val (data, aggregates) = table.getRows.asScala.partition(!_.isAggregateRow)
    // Purchase 3 belongs to Bea and purchase 2 to Al, by the (n - 1) / 2 index in ShopData.fill.
    assertEquals(Seq((3, "Bea"), (2, "Al")), data.map(r => (r.getValue[Int](context, "Number"), r.getValue[String](context, "Customer"))))
    assertEquals(classOf[java.math.BigDecimal], data.head.getValue[AnyRef](context, "Amount").getClass)
    assertEquals(3L, table.getTotalRowCount)
    // The sum is 20 + 30 + 40 = 90 over all matching rows, not only the two paged ones. compareTo
    // ignores BigDecimal scale, where equals would not.
    assertEquals(0, new java.math.BigDecimal("90").compareTo(aggregates.head.getValue[java.math.BigDecimal](context, "Amount")))
    runtime.shutdown()
  }

  private def groupedAndDistinctRowsInOrder(settings: Map[String, String]): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, settings))
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    ShopData.fill(core, context)
    // Reads every column of every row by index, so results compare as plain sequences.
    def rows(oql: String): Seq[Seq[Any]] = {
      val request = core.createOQLTextGetRequest()
      request.setQuery(oql)
      core.retrieveOQLDataTable(context, request).getRows.asScala.toSeq.map(r => (0 until r.getSchema.getColumnCount).map(r.getValue[Any](context, _)))
    }
    val from = "FROM Shop.Purchase o INNER JOIN o/Shop.Purchase_Customer/Shop.Customer c "
    // Al has 10 + 20 = 30 and Bea has 30 + 40 = 70, and descending name order puts Bea first.
    // intValueExact turns the decimal total into an Int for the comparison.
    assertEquals(Seq(Seq("Bea", 70), Seq("Al", 30)), rows(s"SELECT c.Name AS Customer, SUM(o.Amount) AS Total ${from}GROUP BY c.Name ORDER BY c.Name DESC")
      .map { case Seq(n, t: java.math.BigDecimal) => Seq(n, t.intValueExact) })
    // DISTINCT folds the four joined rows into two names, in ascending order.
    assertEquals(Seq(Seq("Al"), Seq("Bea")), rows(s"SELECT DISTINCT c.Name AS Customer ${from}ORDER BY c.Name"))
    runtime.shutdown()
  }

  @Test
  def aReportQueryWithGroupByOrDistinctKeepsItsOrderOnHsqldb(): Unit = groupedAndDistinctRowsInOrder(ShopData.memory("grouped"))

  @Test
  def theSameOnPostgreSql(): Unit = ShopData.onPostgreSql(groupedAndDistinctRowsInOrder)
}
