/*
 * Follows objects through the core from creation to deletion on an in-memory HSQLDB. Ids carry the
 * entity's id in their top bits, and autonumbers count from 1. Association and reference set
 * changes show in an OQL join. A commit on a row whose version was raised behind its back is
 * refused. The delete behaviours keep a customer that has purchases and take a purchase's tags
 * along. rows reads any OQL result as plain sequences.
 */
package com.dravivo.basis.component

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, UserException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class StoreTest {
  @Test
  def objectsAreCreatedChangedAndDeletedWithIdentifiersAutonumbersAndOptimisticLocking(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("store")))
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    def rows(oql: String): Seq[Seq[Any]] = {
      val request = core.createOQLTextGetRequest()
      request.setQuery(oql)
      core.retrieveOQLDataTable(context, request).getRows.asScala.toSeq.map(r => (0 until r.getSchema.getColumnCount).map(r.getValue[Any](context, _)))
    }
    // purchase is the first purchase: Number 1, Amount 10, customer Al.
    val Seq(al, bea, purchase, _*) = ShopData.fill(core, context)

    // Identifiers carry the entity's short id in their top 16 bits; autonumbers count up.
    val customerId = runtime.getMainComponent.schemeManager().getMetaObject("Shop.Customer").getId
    // Shifting right by 48 and narrowing to Short leaves the value compared with the meta object's
    // id.
    assertEquals(Seq(customerId, customerId), Seq(al, bea).map(_.getId.toLong >> 48).map(_.toShort))
    assertEquals(Seq(1L, 2L), Seq(al, bea).map(_.getValue[Long](context, "Number")))

    val tag = core.instantiate(context, "Shop.Tag")
    tag.setValue(context, "Label", "gift")
    core.commit(context, tag)
    purchase.setValue(context, "Amount", new java.math.BigDecimal("15"))
    purchase.setValue(context, "Shop.Purchase_Customer", bea.getId)
    // A reference set takes a list of ids.
    purchase.setValue(context, "Shop.Purchase_Tags", java.util.List.of[IDravivoIdentifier](tag.getId))
    core.commit(context, purchase)
    // One joined row: amount 15, the customer now Bea, and the tag gift; intValue drops the
    // decimal scale.
    assertEquals(Seq(Seq(15, "Bea", "gift")), rows("SELECT p.Amount, c.Name, t.Label FROM Shop.Purchase p " +
      "INNER JOIN p/Shop.Purchase_Customer/Shop.Customer c INNER JOIN p/Shop.Purchase_Tags/Shop.Tag t")
      .map { case Seq(a: java.math.BigDecimal, n, l) => Seq(a.intValue, n, l) })
    purchase.setValue(context, "Number", 11)
    core.commit(context, purchase)

    // Another writer changes the stored object: the stale change is refused.
    runtime.getConnectionBus.executeWithConnection(scala.None, { c =>
      // Raises the version column of every purchase in plain SQL, outside the core, so the version
      // the held object remembers no longer matches the row.
      c.createStatement().executeUpdate("UPDATE \"shop$purchase\" SET \"mxobjectversion\" = \"mxobjectversion\" + 1")
    }: java.util.function.Function[java.sql.Connection, Int])
    purchase.setValue(context, "Amount", new java.math.BigDecimal("16"))
    assertThrows(classOf[UserException], () => core.commit(context, purchase))

    // Delete behaviours: a customer with purchases stays; a purchase takes its tags along.
    assertThrows(classOf[UserException], () => core.delete(context, al))
    // Retrieved afresh rather than deleting the held object, whose version is now stale.
    core.delete(context, core.retrieveId(context, purchase.getId))
    // Four purchases less the deleted one leave 3; COUNT comes back as a Long.
    assertEquals(Seq(Seq(3L)), rows("SELECT COUNT(p.ID) FROM Shop.Purchase p"))
    // The only tag sat in the deleted purchase's reference set, so DELETEMEANDREFERENCES removed
    // it too.
    assertEquals(Seq(), rows("SELECT t.Label FROM Shop.Tag t"))
    assertEquals(Seq(Seq(2L)), rows("SELECT COUNT(c.ID) FROM Shop.Customer c"))
    runtime.shutdown()
  }
}
