/*
 * Runs once on HSQLDB and once on PostgreSQL, each against an empty database. The shop project
 * model is synchronized into it, and the test checks the tables, columns, indexes, sequence and
 * constraints that result. A second synchronization must do nothing. After the version row is
 * deleted, the system version table must be written again with version 4.2.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.objectmanagement.ShopModel
import com.dravivo.datastorage.model.ModelConverter
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class SynchronizationManagerTest {

  /** The domain model as the runtime builds it, taken to an empty database. */
  @Test
  def emptyDatabaseGetsTheSchemaOfTheProjectModel(): Unit = for (dbms <- Seq("hsqldb", "postgresql")) Using.resource(new SyncDatabase(dbms)) { db =>
    // Converting the meta objects together with the associations gives both the entity tables and
    // the two link tables checked below.
    val scheme = ShopModel.schemeFactory().create(null)
    val model = ModelConverter.convert(scheme.getMetaObjects.values, scheme.getAssociations)

    // The first run must issue more than one statement; dbms is the message, so a failure names
    // the database.
    assertTrue(db.synchronize(model).length > 1, dbms)
    assertEquals(Set("id", "submetaobjectname", "number", "code", "repeat", "note", "quantity", "least", "total", "price", "paid",
      "due", "status", "secret", "picture", "createddate", "mxobjectversion", "system$owner"), db.columns("shop$item"), dbms)
    assertEquals(Set("id", "submetaobjectname", "extra"), db.columns("shop$specialitem"))
    assertEquals(Set("shop$itemid", "shop$orderid"), db.columns("shop$item_order"))
    assertEquals(Set("shop$orderid", "shop$itemid"), db.columns("shop$order_items"))
    assertTrue(db.indexes("shop$item").exists(_.startsWith("idx_shop$item_code_asc_createddate_desc")), db.indexes("shop$item").toString)
    assertEquals(1L, db.nextValue("shop$item_number_mxseq"))
    db.update("""INSERT INTO "shop$item" ("id", "total") VALUES (1, 7)""")
    // A second item with the same total 7 is refused by the created schema.
    assertThrows(classOf[java.sql.SQLException], () => db.update("""INSERT INTO "shop$item" ("id", "total") VALUES (2, 7)"""))
    db.update("""INSERT INTO "shop$item_order" ("shop$itemid", "shop$orderid") VALUES (1, 10)""")
    // The item_order link accepts only one order per item, so a second row for item 1 fails.
    assertThrows(classOf[java.sql.SQLException], () => db.update("""INSERT INTO "shop$item_order" ("shop$itemid", "shop$orderid") VALUES (1, 11)"""))

    // Once the schema matches the model, synchronizing again yields no statements.
    assertEquals(Nil, db.synchronize(model))
    db.update("""DELETE FROM "dravivosystem$version"""")
    SystemVersionTableUpdater.update(db.store, "admin", "pw", "Administrator")
    assertEquals(Seq(Seq("4.2")), db.query("""SELECT "versionnumber" FROM "dravivosystem$version""""))
  }
}
