/*
 * Names a transaction by UUID together with its isolation level.
 */
package com.dravivo.datastorage

import java.util.UUID

case class TransactionContext(id: UUID, isolationLevel: TransactionIsolationLevel.Value)
