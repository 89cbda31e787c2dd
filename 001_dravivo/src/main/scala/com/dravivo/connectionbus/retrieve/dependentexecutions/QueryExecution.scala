/*
 * Schedules a dependent select query on a LimitedExecutor and keeps the future with the query
 * instance and the ids it was run for. schedule sets the ids on the query before handing it to the
 * executor, and getDataTable then waits for the result.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions

import java.util.concurrent.{ExecutionException, Future}

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.LimitedExecutor
import com.dravivo.connectionbus.retrieve.query.QueryInstance
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery

/**
 * A dependent query scheduled on the request's executor for the given ids; getDataTable waits for
 * its rows.
 */
class QueryExecution(val queryInstance: QueryInstance, val ids: java.util.List[java.lang.Long], future: Future[InternalDataTable]) {

  /**
   * Blocks until the task ends, and a null table becomes None. A RuntimeException from inside the
   * task is rethrown as it is, while any other cause, or an interrupt, is wrapped in
   * ConnectionBusRuntimeException.
   */
  def getDataTable(): Option[InternalDataTable] =
    try Option(future.get())
    catch {
      case e: ExecutionException => e.getCause match {
        case r: RuntimeException => throw r
        case c => throw new ConnectionBusRuntimeException(c)
      }
      case e: InterruptedException => throw new ConnectionBusRuntimeException(e)
    }
}

object QueryExecution {
  def schedule(executor: LimitedExecutor, queryInstance: QueryInstance, query: SelectQuery, ids: java.util.List[java.lang.Long]): QueryExecution = {
    // An empty id list leaves the query's dependent id values as they were.
    if (!ids.isEmpty) query.setDependentIdValues(ids)
    new QueryExecution(queryInstance, ids, executor.addTask(query))
  }

  def scheduleJava(executor: LimitedExecutor, queryInstance: QueryInstance, query: SelectQuery, ids: java.util.List[java.lang.Long]): QueryExecution =
    schedule(executor, queryInstance, query, ids)
}
