/*
 * Runs model synchronization against a fresh HSQLDB and a fresh PostgreSQL database through
 * SyncDatabase, then checks the resulting schema, rows and sequences. model builds version 1 of a
 * small domain model, or version 2, which renames, retypes, adds and drops attributes and
 * entities. Version 2 also moves entities in and out of an inheritance pair and adds an
 * association. Each test syncs version 1, may write rows or sync again, and then inspects tables,
 * indexes, sequence values and data.
 */
package com.dravivo.connectionbus.modelsynchronization

import java.util.UUID

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.datastorage.model.MemberDataType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class SchemaSynchronizationTest {

  /**
   * nameUUIDFromBytes is deterministic, so the same id string gives the same GUID in both
   * versions. That shared GUID is what lets renamed entities and attributes keep their data in
   * changedModelMovesSchemaAndData.
   */
  private def guid(name: String) = UUID.nameUUIDFromBytes(name.getBytes)

  /** Version 1 of the domain model, or version 2 with its changes; unique constraints on request. */
  private def model(version: Int)(uniques: Boolean): MappingModel = {
    val m = new MappingModel
    def entity(name: String, id: String, superEntity: String = null) = {
      // The table name is the entity name lowered, with the dot turned into $ (M.Customer gives
      // m$customer). A super entity is named by its id string and converted to a GUID.
      val e = new Entity(guid(id), name, name.toLowerCase.replace('.', '$'), false,
        if (superEntity == null) null else guid(superEntity))
      m.addEntity(e)
      e
    }
    def attribute(e: Entity, id: String, name: String, t: MemberDataType, length: Int = 0) = {
      // The attribute GUID comes from the entity name plus the id, so it changes when the entity
      // is renamed (M.Order to M.Purchase) although the entity's GUID stays. Decimals get 20 and 2
      // as the two arguments after the length; other types get 0 and 0.
      val a = new Attribute(guid(e.entityName + id), e, name, name.toLowerCase, t, length,
        if (t.isInstanceOf[MemberDataType.Decimal]) 20 else 0, if (t.isInstanceOf[MemberDataType.Decimal]) 2 else 0, "")
      e.addAttribute(a)
      a
    }
    val customer = entity("M.Customer", "customer")
    // Same id with a new name, so the column becomes fullname and, as
    // changedModelMovesSchemaAndData shows, keeps its values.
    val name = attribute(customer, "name", if (version == 1) "Name" else "FullName", new MemberDataType.String, 200)
    // Integer in version 1 and String in version 2; existing ages 30 and 40 come back as the
    // strings "30" and "40".
    attribute(customer, "age", "Age", if (version == 1) new MemberDataType.Integer else new MemberDataType.String, 20)
    attribute(customer, "code", "Code", new MemberDataType.String, 50)
    if (version == 2) attribute(customer, "email", "Email", new MemberDataType.String, 100)
    val number = attribute(customer, "number", "Number", new MemberDataType.Long)
    // The sequence starts at 1 in version 1 and at 3 in version 2.
    number.setAttributeSequence(new AttributeSequence(number, "m$customer_number_mxseq", if (version == 1) 1 else 3))
    val index = new EntityIndex(guid("customer-name-index"), customer, "idx_customer_name")
    index.addAttribute(new IndexAttribute(index.getGuid, name, SortDirection.ASC))
    customer.addIndex(index)
    // Without this constraint on code, syncing in DEFAULT mode lets duplicate codes in.
    if (uniques) customer.uniqueConstraints = Seq(UniqueConstraint("uniq_customer_code", List("code"), customer.guid))

    // Renamed in version 2 under the same id "order", so the table moves from m$order to
    // m$purchase.
    val order = entity(if (version == 1) "M.Order" else "M.Purchase", "order")
    attribute(order, "total", "Total", new MemberDataType.Decimal)
    if (version == 1) attribute(order, "note", "Note", new MemberDataType.String, 100)
    else {
      val seq = attribute(order, "seq", "Seq", new MemberDataType.Long)
      seq.setAttributeSequence(new AttributeSequence(seq, "m$purchase_seq_mxseq", 1))
    }
    // The association and its index keep the same names in both versions, even though the order
    // entity is renamed.
    order.addParentAssociation(Association(guid("order-customer"), "M.Order_Customer", "m$order_customer", order, customer,
      "m$orderid", "m$customerid", null, "idx_order_customer"))

    // M.Old exists only in version 1, so syncing version 2 removes its table.
    if (version == 1) attribute(entity("M.Old", "old"), "x", "X", new MemberDataType.String, 10)
    val animal = entity("M.Animal", "animal")
    attribute(animal, "name", "AnimalName", new MemberDataType.String, 50)
    // Dog is a sub-entity of Animal in version 1 and stands alone in version 2; Cat goes the other
    // way.
    attribute(entity("M.Dog", "dog", if (version == 1) "animal" else null), "breed", "Breed", new MemberDataType.String, 50)
    val cat = entity("M.Cat", "cat", if (version == 1) null else "animal")
    attribute(cat, "lives", "Lives", new MemberDataType.Integer)
    // The new association has no index name.
    if (version == 2) customer.addParentAssociation(Association(guid("customer-cat"), "M.Customer_Cat", "m$customer_cat",
      customer, cat, "m$customerid", "m$catid", null, null))
    m
  }

  private def onBoth(test: SyncDatabase => Unit): Unit =
    // Runs the test body once per DBMS, each time against a new database that Using.resource
    // closes afterwards, even when the body fails.
    for (dbms <- Seq("hsqldb", "postgresql")) Using.resource(new SyncDatabase(dbms))(test)

  @Test
  def emptyDatabaseGetsSystemTablesAndTheModelsSchemaAndVersion(): Unit = onBoth { db =>
    db.sync(model(1))
    // The id and submetaobjectname columns appear beside the attribute columns. The third argument
    // is the failure message, naming the DBMS.
    assertEquals(Set("id", "submetaobjectname", "name", "age", "code", "number"), db.columns("m$customer"), db.dbms)
    assertEquals(Set("m$orderid", "m$customerid"), db.columns("m$order_customer"))
    assertTrue(db.indexes("m$customer").contains("idx_customer_name"), db.indexes("m$customer").toString)
    assertTrue(db.indexes("m$order_customer").contains("idx_order_customer"))
    // The first value drawn equals the start value 1 of version 1.
    assertEquals(1L, db.nextValue("m$customer_number_mxseq"))
    db.update("""INSERT INTO "m$customer" ("id", "code") VALUES (1, 'A')""")
    // The default ENFORCE_UNIQUENESS mode created uniq_customer_code, so a second 'A' is rejected.
    assertThrows(classOf[java.sql.SQLException], () => db.update("""INSERT INTO "m$customer" ("id", "code") VALUES (2, 'A')"""))
    // Synchronization also creates the system version table, with a single row.
    assertEquals(Seq(Seq("4.2")), db.query("""SELECT "versionnumber" FROM "dravivosystem$version""""))
  }

  @Test
  def analysingASynchronizedDatabaseAgainYieldsNoCommands(): Unit = onBoth { db =>
    // The first sync on an empty database has commands; a second sync of the same model must find
    // none.
    assertFalse(db.sync(model(1)).isEmpty)
    assertEquals(Nil, db.sync(model(1)).map(_.getValue))
  }

  @Test
  def uniqueConstraintOnDuplicatesIsRefusedWhenEnforcedAndOnlyDiagnosedOtherwise(): Unit = onBoth { db =>
    db.sync(model(1), UniquenessSyncMode.DEFAULT)
    // This insert succeeds, which shows that DEFAULT mode made no constraint on code.
    db.update("""INSERT INTO "m$customer" ("id", "code") VALUES (1, 'A'), (2, 'A')""")
    // Enforcing uniqueness over existing duplicates fails, and the message names the entity and
    // the attribute.
    val refused = assertThrows(classOf[ConnectionBusRuntimeException], () => db.sync(model(1)))
    assertTrue(refused.getMessage.contains("entity: M.Customer, attribute: Code"), refused.getMessage)
    // Diagnose mode yields no commands and still adds no constraint, so a third 'A' is accepted.
    assertTrue(db.sync(model(1), UniquenessSyncMode.DIAGNOSE_UNIQUENESS).isEmpty)
    db.update("""INSERT INTO "m$customer" ("id", "code") VALUES (3, 'A')""")
  }

  @Test
  def changedModelMovesSchemaAndData(): Unit = onBoth { db =>
    db.sync(model(1))
    db.update("""INSERT INTO "m$customer" ("id", "name", "age", "code", "number") VALUES (1, 'Ann', 30, 'A', 1), (2, 'Bob', 40, 'B', 2)""")
    db.update("""INSERT INTO "m$order" ("id", "total", "note") VALUES (10, 5.5, 'x'), (11, 7, 'y')""")
    // Rex (100) is a Dog, so it has rows in both m$animal and m$dog under the same id; 101 is a
    // plain Animal.
    db.update("""INSERT INTO "m$animal" ("id", "submetaobjectname", "animalname") VALUES (100, 'M.Dog', 'Rex'), (101, 'M.Animal', 'Any')""")
    db.update("""INSERT INTO "m$dog" ("id", "submetaobjectname", "breed") VALUES (100, 'M.Dog', 'lab')""")
    // In version 1 Cat has no super entity, so its row lives only in m$cat.
    db.update("""INSERT INTO "m$cat" ("id", "submetaobjectname", "lives") VALUES (200, 'M.Cat', 9)""")

    db.sync(model(2))

    assertEquals(Set("id", "submetaobjectname", "fullname", "age", "code", "email", "number"), db.columns("m$customer"), db.dbms)
    assertEquals(Seq(Seq("Ann", "30"), Seq("Bob", "40")), db.query("""SELECT "fullname", "age" FROM "m$customer" ORDER BY "id""""))
    // A table that no longer exists has no columns, so the union is empty only if both m$order and
    // m$old were removed.
    assertEquals(Set(), db.columns("m$order") ++ db.columns("m$old"))
    // Existing purchases get seq values 1 and 2 in id order, which is why the sequence's next
    // value is 3.
    assertEquals(Seq(Seq(10L, 1L), Seq(11L, 2L)), db.query("""SELECT "id", "seq" FROM "m$purchase" ORDER BY "id"""")
      .map(_.map(_.toString.toLong)))
    assertEquals(3L, db.nextValue("m$purchase_seq_mxseq"))
    // The new start value lies just above the stored numbers, so the sequence moves to it.
    assertEquals(3L, db.nextValue("m$customer_number_mxseq"))
    assertEquals(Set("m$customerid", "m$catid"), db.columns("m$customer_cat"))
    // After the move, Dog 100 has left m$animal, Cat 200 has joined it with its own
    // submetaobjectname, and Animal 101 is untouched.
    assertEquals(Seq(Seq(101L, "M.Animal"), Seq(200L, "M.Cat")),
      db.query("""SELECT "id", "submetaobjectname" FROM "m$animal" ORDER BY "id"""").map(r => Seq(r(0).toString.toLong, r(1))))
    // The Dog keeps its breed in its own table after leaving Animal.
    assertEquals(Seq(Seq("lab")), db.query("""SELECT "breed" FROM "m$dog""""))
    assertEquals(Nil, db.sync(model(2)).map(_.getValue))
  }
}
