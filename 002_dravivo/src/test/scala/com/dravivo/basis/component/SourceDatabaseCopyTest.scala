/*
 * Checks that a new main PostgreSQL database is filled from a configured source database at its
 * first start. A first runtime fills an in-memory HSQLDB source with shop data and a photo. A
 * second runtime on PostgreSQL must then show the same ids, names, autonumbers, associations and
 * binary data, and carry on the autonumber and id sequences. A third start finds nothing to
 * synchronise and does not copy again. A source that can't be reached makes the start throw.
 */
package com.dravivo.basis.component

import java.io.ByteArrayInputStream

import com.dravivo.m2ee.api.AdminException
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SourceDatabaseCopyTest {
  @Test
  def aNewMainDatabaseStartsAsACopyOfTheSourceDatabaseOnce(): Unit = ShopData.onPostgreSql { main =>
    // A name of its own, so the source shares no data with other tests in the JVM.
    val source = "copysource" + System.nanoTime()
    val first = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory(source)))
    val firstContext = first.getMainComponent.core().createSystemContext()
    // The first two results are the customers and the rest are the purchases, as fill returns
    // them.
    val Seq(al, bea, purchases @ _*) = ShopData.fill(first.getMainComponent.core(), firstContext)
    val photo = Array.tabulate[Byte](70000)(i => (i % 251).toByte)
    first.getConnectionBus.commitBinaryField(firstContext, bea, "Photo", new ByteArrayInputStream(photo), scala.None)
    first.shutdown()

    // The source settings point at the in-memory HSQLDB database the first runtime filled.
    val settings = main ++ Map("SourceDatabaseType" -> "HSQLDB", "SourceDatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:$source")
    val second = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, settings))
    val core = second.getMainComponent.core()
    val context = core.createSystemContext()
    // Sorted by the autonumber ascending, so the customers come back in creation order.
    val customers = core.retrieveXPathQuery(context, "//Shop.Customer", 0, 0, java.util.Map.of("Number", "asc"), 0).asScala.toSeq
    // Ids, names and autonumbers 1 and 2 must match the source exactly.
    assertEquals(Seq((al.getId.toLong, "Al", 1L), (bea.getId.toLong, "Bea", 2L)),
      customers.map(c => (c.getId.toLong, c.getValue[String](context, "Name"), c.getValue[Long](context, "Number"))))
    // Each copied purchase still points at the same customer id as in the source.
    for (purchase <- purchases) assertEquals(purchase.getValue[IDravivoIdentifier](firstContext, "Shop.Purchase_Customer").toLong,
      core.retrieveId(context, purchase.getId).getValue[IDravivoIdentifier](context, "Shop.Purchase_Customer").toLong)
    // customers(1) is the second customer, the one holding the photo.
    val in = second.getConnectionBus.retrieveBinaryField(context, customers(1), "Photo")
    try assertArrayEquals(photo, in.readAllBytes()) finally in.close()
    val cy = core.instantiate(context, "Shop.Customer")
    cy.setValue(context, "Name", "Cy")
    core.commit(context, cy)
    // The autonumber carries on after the copied 2 instead of restarting at 1.
    assertEquals(3L, cy.getValue[Long](context, "Number"))
    // New ids are issued above the copied ones.
    assertTrue(cy.getId.toLong > bea.getId.toLong)
    second.shutdown()

    val third = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, settings))
    // An empty DDL list shows the schema is in sync on the third start.
    assertTrue(third.getConnectionBus.getDbSynchronizationInformation.getDDLCommands.isEmpty)
    val thirdCore = third.getMainComponent.core()
    // Three customers, not five: the copy is not repeated once the main database holds data.
    assertEquals(3L, thirdCore.retrieveXPathQueryAggregate(thirdCore.createSystemContext(), "count(//Shop.Customer)"))
    third.shutdown()
  }

  @Test
  def anUnreachableSourceDatabaseStopsTheStart(): Unit = ShopData.onPostgreSql { main =>
    // Filled by prepare, so the runtime can still be shut down after start throws.
    var runtime: MxRuntime = null
    val e = assertThrows(classOf[AdminException], () => RuntimeWithBus.start(ShopData.model, main ++ Map(
      "SourceDatabaseType" -> "PostgreSQL", "SourceDatabaseHost" -> "127.0.0.1:5432", "SourceDatabaseName" -> "no_such_source",
      "SourceDatabaseUserName" -> "dravivo", "SourceDatabasePassword" -> "dravivo"), prepare = runtime = _))
    // The message must name both the source that can't be reached and the database's own error.
    assertTrue(e.getMessage.contains("127.0.0.1:5432/no_such_source can't be reached") && e.getMessage.contains("no_such_source\" does not exist"),
      e.getMessage)
    runtime.shutdown()
  }
}
