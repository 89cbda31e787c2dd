/*
 * Turns an OQL query into the bus's select plan and back into text, then runs the plan through a
 * QueryBuilder. It also checks that a DISTINCT query cannot become a plan.
 */
package com.dravivo.basis.component

import java.util.TimeZone

import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class QueryPlanBridgeTest {
  @Test
  def aQueryGoesToAPlanAndBackAndAQueryBuildersQueryReturnsItsRows(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("plans")))
    val (core, bus) = (runtime.getMainComponent.core(), runtime.getConnectionBus)
    ShopData.fill(core, core.createSystemContext())

    val oql = "SELECT p.Number AS Nr, p.Amount FROM Shop.Purchase AS p ORDER BY p.Number DESC LIMIT 2 OFFSET 1"
    // Parses the OQL, then converts it into a plan with UTC as its time zone.
    val select = bus.convertToSelect(bus.getQueryParser.parseOQLQuery(oql), TimeZone.getTimeZone("UTC"))
    // The round trip must reproduce the text exactly, LIMIT and OFFSET included.
    assertEquals(oql, bus.convertToSelectQuery(select).toString)

    val rows = bus.execute(QueryBuilder(select))
    // Numbers descending are 4, 3, 2, 1; offset 1 and limit 2 leave 3 and 2, read through the
    // alias Nr.
    assertEquals(List(3, 2), rows.map(_("Nr")))

    // A plan holds no DISTINCT: such a query is refused, not run with repeated rows.
    assertThrows(classOf[DravivoDataStorageRuntimeException], () => bus.convertToSelect(
      bus.getQueryParser.parseOQLQuery("SELECT DISTINCT p.Amount FROM Shop.Purchase AS p"), TimeZone.getTimeZone("UTC")))
    runtime.shutdown()
  }
}
