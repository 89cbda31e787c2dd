/*
 * Lists the three isolation levels a TransactionContext can carry.
 */
package com.dravivo.datastorage

object TransactionIsolationLevel extends Enumeration {
  val Default, LockForUpdate, Streaming = Value
}
