/*
 * Checks the identifier pool on both HSQLDB and PostgreSQL: the entity ids are read from the
 * model, and identifiers are drawn from two pools over one synchronized database.
 */
package com.dravivo.connectionbus

import java.util.concurrent.{Executors, ThreadPoolExecutor}

import com.dravivo.basis.objectmanagement.ShopModel
import com.dravivo.connectionbus.modelsynchronization.SyncDatabase
import com.dravivo.datastorage.model.ModelConverter
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class IdentifierPoolTest {

  @Test
  def identifiersAreUniquePerEntityAcrossRefillsAndPools(): Unit = for (dbms <- Seq("hsqldb", "postgresql")) Using.resource(new SyncDatabase(dbms)) { db =>
    val scheme = ShopModel.schemeFactory().create(null)
    val model = ModelConverter.convert(scheme.getMetaObjects.values, scheme.getAssociations)
    db.synchronize(model)
    val threads = Executors.newCachedThreadPool().asInstanceOf[ThreadPoolExecutor]
    def pool() = new IdentifierPoolImpl(threads, db.store, model, 5000, true)
    val first = pool()
    val item = first.entityIdsByUUID()(model.get("Shop.Item").get.id)
    val order = first.entityIdsByUUID()(model.get("Shop.Order").get.id)
    assertNotEquals(item, order)
    assertEquals("Shop.Item", first.entityNamesById()(item))

    // 400 is larger than a single refill, and the second pool shares the same database, so
    // duplicates would show up across refills and across pools.
    val items = Seq.fill(250)(first.newIdentifier(item)) ++ Seq.fill(150)(pool().newIdentifier(item))
    val orders = Seq.fill(5)(first.newIdentifier(order))
    assertEquals(400, items.distinct.size, dbms)
    // The upper 16 bits of an identifier hold the entity id, for items and orders alike.
    assertEquals(Set(item), items.map(id => (id >>> 48).toShort).toSet)
    assertEquals(Set(order), orders.map(id => (id >>> 48).toShort).toSet)
    // The lower 48 bits count from 1 per entity, so the first three items get 1, 2 and 3.
    assertEquals(Seq(1L, 2L, 3L), items.take(3).map(_ & 0xFFFFFFFFFFFFL))
    // Asking for an id that no entity in the pool maps to is expected to throw.
    assertThrows(classOf[ConnectionBusRuntimeException], () => first.newIdentifier(Short.MaxValue))
    threads.shutdown()
  }
}
