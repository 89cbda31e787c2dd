/*
 * Supplies the shop model the tests share, settings for an in-memory HSQLDB or a PostgreSQL
 * database that is dropped afterwards, and fill. fill commits two customers and four purchases
 * through the core. It returns the customers first and then the purchases, in commit order, which
 * the tests rely on when they destructure the result.
 */
package com.dravivo.basis.component

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/** A shop model with customers and purchases, some of them gifts, and objects of it stored through the core. */
object ShopData {
  /**
   * Under CHECKEVERYTHING, a Clerk sees only purchases with an Amount of at least 20. A customer
   * still referenced by a purchase can't be deleted (DELETEMEIFNOREFERENCES), and deleting a
   * purchase deletes its tags. Gift specialises Purchase, and optimistic locking makes a commit
   * check the stored object version.
   */
  val model: String =
    """{"Security": {"SecurityLevel": "CHECKEVERYTHING", "UserRoles": [{"Name": "Clerk"}]},
      | "Settings": {"ModelSettings": {"EnableDataStorageOptimisticLocking": true}},
      | "Modules": [{"Name": "Shop", "Entities": [
      |  {"Name": "Customer", "Attributes": [{"Name": "Name", "Type": {"$type": "StringAttributeType", "Length": 50}},
      |    {"Name": "Number", "Type": {"$type": "AutoNumberAttributeType"}}, {"Name": "Photo", "Type": {"$type": "BinaryAttributeType"}}]},
      |  {"Name": "Tag", "Attributes": [{"Name": "Label", "Type": {"$type": "StringAttributeType", "Length": 20}}]},
      |  {"Name": "Gift", "Generalization": {"$type": "Generalization", "Generalization": "Shop.Purchase"}},
      |  {"Name": "Purchase", "Attributes": [
      |    {"Name": "Number", "Type": {"$type": "IntegerAttributeType"}},
      |    {"Name": "Amount", "Type": {"$type": "DecimalAttributeType"}}],
      |   "AccessRules": [{"AllowedUserRoles": ["Clerk"], "XPathConstraint": "[Amount >= 20]", "MemberAccesses": [
      |    {"Attribute": "Shop.Purchase.Number", "AccessRights": "READONLY"},
      |    {"Association": "Shop.Purchase_Customer", "AccessRights": "READONLY"}]}]}],
      | "Associations": [{"Name": "Purchase_Customer", "Parent": "Shop.Purchase", "Child": "Shop.Customer", "DeleteBehavior":
      |   {"ChildDeleteBehavior": "DELETEMEIFNOREFERENCES", "ChildErrorMessage": {"$id": "5d0c3e52-8a5e-4c7e-9a43-3f0f3c1d2e11"}}},
      |  {"Name": "Purchase_Tags", "Parent": "Shop.Purchase", "Child": "Shop.Tag", "Type": "REFERENCESET",
      |   "DeleteBehavior": {"ParentDeleteBehavior": "DELETEMEANDREFERENCES"}},
      |  {"Name": "Gift_Tag", "Parent": "Shop.Gift", "Child": "Shop.Tag"}]}]}""".stripMargin

  /**
   * Each name is its own in-memory database within the JVM, so tests with different names share no
   * data.
   */
  def memory(name: String): Map[String, String] = Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:$name")

  /** Runs the test on the settings of a new PostgreSQL database, dropped afterwards. */
  def onPostgreSql(test: Map[String, String] => Unit): Unit = {
    // nanoTime gives each run and test a database name of its own; the runtime creates the
    // database on its first start.
    val name = "start_" + System.nanoTime()
    try test(Map("DatabaseType" -> "PostgreSQL", "DatabaseHost" -> "127.0.0.1:5432", "DatabaseName" -> name,
      "DatabaseUserName" -> "dravivo", "DatabasePassword" -> "dravivo"))
    finally {
      // Runs even when the test fails and connects to the postgres maintenance database; WITH
      // (FORCE) drops the database despite connections still open on it.
      val c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "dravivo", "dravivo")
      try c.createStatement().execute("DROP DATABASE IF EXISTS \"" + name + "\" WITH (FORCE)") finally c.close()
    }
  }

  /** Customers Al and Bea; purchases 1 (10, Al), 2 (20, Al), 3 (30, Bea), 4 (40, Bea). */
  def fill(core: ICore, context: IContext): Seq[IDravivoObject] = {
    // Each customer is committed before any purchase, so its id can be set on the purchases'
    // association.
    val customers = Seq("Al", "Bea").map { name =>
      val customer = core.instantiate(context, "Shop.Customer")
      customer.setValue(context, "Name", name)
      core.commit(context, customer)
      customer
    }
    customers ++ (1 to 4).map { n =>
      val purchase = core.instantiate(context, "Shop.Purchase")
      purchase.setValue(context, "Number", n)
      // Amounts are 10, 20, 30 and 40.
      purchase.setValue(context, "Amount", new java.math.BigDecimal(n * 10))
      // (n - 1) / 2 sends purchases 1 and 2 to index 0 (Al) and purchases 3 and 4 to index 1
      // (Bea).
      purchase.setValue(context, "Shop.Purchase_Customer", customers((n - 1) / 2).getId)
      core.commit(context, purchase)
      purchase
    }
  }
}
