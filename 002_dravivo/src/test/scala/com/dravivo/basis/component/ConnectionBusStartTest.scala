/*
 * Checks how the runtime's start deals with its database through the connection bus. A first start
 * creates the database and the entity's table, and a second start on the same project and settings
 * finds nothing to synchronise. The HSQLDB manager is refused for PostgreSQL, a refused login
 * leaves the runtime BROKEN, and a bus without the test's licence check refuses a data call.
 * startTwice drives the two-start case for HSQLDB on disk and for PostgreSQL.
 */
package com.dravivo.basis.component

import java.nio.file.Files

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.CoreRuntimeException
import com.dravivo.m2ee.api.AdminException
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConnectionBusStartTest {
  private val model =
    """{"Modules": [{"Name": "Shop", "Entities": [{"Name": "Order", "Attributes": [
      |  {"Name": "Code", "Type": {"$type": "StringAttributeType", "Length": 10}}]}]}]}""".stripMargin

  /**
   * Lists table names from the JDBC metadata, lowercased so the check does not depend on how the
   * database cases identifiers.
   */
  private def tables(runtime: MxRuntime): Set[String] =
    runtime.getConnectionBus.executeWithConnection(scala.None, { connection =>
      val rs = connection.getMetaData.getTables(null, null, "%", Array("TABLE"))
      // Iterator.continually with takeWhile(_.next()) walks the result set once; each element is
      // the same ResultSet, read at its current row.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString("TABLE_NAME").toLowerCase).toSet
    }: java.util.function.Function[java.sql.Connection, Set[String]])

  /**
   * Both starts share one project directory and one set of settings, so the second start meets the
   * schema the first one made.
   */
  private def startTwice(settings: Map[String, String]): Unit = {
    val project = Files.createTempDirectory("project")
    val first = RuntimeWithBus.start(model, settings, project)
    assertEquals(RuntimeState.RUNNING, first.getStatus)
    assertTrue(tables(first).contains("shop$order"), tables(first).toString)
    // After the start that creates the database, the bus holds no synchronisation information at
    // all.
    assertNull(first.getConnectionBus.getDbSynchronizationInformation)
    first.shutdown()

    val second = RuntimeWithBus.start(model, settings, project)
    assertEquals(RuntimeState.RUNNING, second.getStatus)
    // The second start does hold synchronisation information, with an empty DDL list because the
    // schema already matches the model.
    assertTrue(second.getConnectionBus.getDbSynchronizationInformation.getDDLCommands.isEmpty)
    second.shutdown()
  }

  @Test
  def theRuntimeCreatesTheDatabaseAndItsSchemaAndLeavesASyncedOneAlone(): Unit =
    // A new temporary directory on each run, so the first start always meets an empty built-in
    // database.
    startTwice(Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "app",
      "BuiltInDatabasePath" -> Files.createTempDirectory("database").toString))

  @Test
  def theSameOnPostgreSql(): Unit = ShopData.onPostgreSql(startTwice)

  @Test
  def theHsqldbManagerIsRefusedForAnotherDatabase(): Unit = ShopData.onPostgreSql { settings =>
    val runtime = RuntimeWithBus.start(model, settings)
    val e = assertThrows(classOf[ConnectionBusRuntimeException], () => runtime.getConnectionBus.startHsqldbGUI())
    assertTrue(e.getMessage.contains("not of type HSQLDB"), e.getMessage)
    runtime.shutdown()
  }

  @Test
  def aDatabaseRefusingTheLoginLeavesTheRuntimeBroken(): Unit = ShopData.onPostgreSql { settings =>
    var runtime: MxRuntime = null
    // prepare stores the runtime before start() throws, which is the only way to reach it
    // afterwards to check its state.
    val e = assertThrows(classOf[AdminException], () => RuntimeWithBus.start(model, settings + ("DatabasePassword" -> "wrong"), prepare = runtime = _))
    assertTrue(e.getMessage.contains("password authentication failed"), e.getMessage)
    assertEquals(RuntimeState.BROKEN, runtime.getStatus)
  }

  @Test
  def theLicenceStandInRefusesADataCall(): Unit = {
    // Started without RuntimeWithBus.licensed, so the bus keeps the licence check the runtime gave
    // it.
    val runtime = RuntimeWithBus.start(model, Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> "jdbc:hsqldb:mem:licence"))
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    val e = assertThrows(classOf[CoreRuntimeException], () => core.commit(context, core.instantiate(context, "Shop.Order")))
    assertTrue(e.getMessage.contains("No valid licence"), e.getMessage)
    runtime.shutdown()
  }
}
