/*
 * Checks the bus's transaction control on an in-memory HSQLDB. A rolled-back transaction leaves no
 * customer behind. Within a committed transaction, a savepoint rollback drops only the changes
 * made after the savepoint. names reads the stored names through a new system context.
 */
package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class TransactionTest {
  @Test
  def changesInATransactionRollBackOrCommitAndASavepointRollsBackPartOfThem(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("transactions")))
    val (core, bus) = (runtime.getMainComponent.core(), runtime.getConnectionBus)
    def names(): Seq[String] = {
      val request = core.createOQLTextGetRequest()
      request.setQuery("SELECT c.Name AS Name FROM Shop.Customer c ORDER BY c.Name")
      core.retrieveOQLDataTable(core.createSystemContext(), request).getRows.asScala.toSeq.map(_.getValue[String](null, "Name"))
    }
    // Cast to Context to reach startTransaction, endTransaction and getTransactionId.
    val context = core.createSystemContext().asInstanceOf[Context]
    def create(name: String): Unit = {
      val customer = core.instantiate(context, "Shop.Customer")
      customer.setValue(context, "Name", name)
      core.commit(context, customer)
    }

    context.startTransaction()
    create("A")
    // The rollback goes through the bus by the context's transaction id; endTransaction then
    // closes the transaction on the context.
    bus.rollbackTransaction(context.getTransactionId)
    context.endTransaction()
    assertEquals(Seq(), names())

    context.startTransaction()
    create("B")
    val savepoint = bus.addSavepoint(context.getTransactionId)
    create("C")
    // Undoes C only; B before the savepoint and D after the rollback are committed, giving B, D.
    bus.rollbackSavepoint(context.getTransactionId, savepoint)
    create("D")
    bus.commitTransaction(context.getTransactionId)
    context.endTransaction()
    assertEquals(Seq("B", "D"), names())
    runtime.shutdown()
  }
}
