package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * What a data store request runs in: the runtime context, the user, the transaction (if any) and the
 * query it belongs to (if any, for the logs).
 */
case class ExecutionContext(underlyingContext: IContext,
                            sessionContext: SessionContext,
                            transactionContext: Option[TransactionContext],
                            queryContext: Option[QueryContext]) {

  def isInTransaction: Boolean = transactionContext.isDefined

  def withQueryContext(queryId: String): ExecutionContext = copy(queryContext = Some(QueryContext(queryId)))
}
