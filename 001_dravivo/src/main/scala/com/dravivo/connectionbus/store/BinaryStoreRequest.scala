/*
 * A store request that updates one binary member of a stored object from an input stream and runs
 * without a transaction. The connection, query timeout and execution context are filled in from
 * outside through the setters. Until then the getters return null, or 0 for the timeout. The
 * optional hash is kept with the request as given.
 */
package com.dravivo.connectionbus.store

import java.io.InputStream
import java.sql.Connection

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject

/**
 * Writes the contents of one binary member of a stored object: an update of that member's column
 * on the object's row.
 */
case class BinaryStoreRequest(parentObject: IDravivoObject, primitiveName: String, inputStream: InputStream, hash: Option[Any])
  extends InternalStoreRequest {

  private var connection: Connection = _
  private var queryTimeout: Int = 0
  private var executionContext: ExecutionContext = _

  override def getStoreType: StoreType = StoreType.UPDATE

  override def mustUseTransaction(): Boolean = false

  override def getConnection: Connection = connection

  override def setConnection(connection: Connection): Unit = this.connection = connection

  override def getQueryTimeout: Int = queryTimeout

  override def setQueryTimeout(queryTimeout: Int): Unit = this.queryTimeout = queryTimeout

  override def getExecutionContext: ExecutionContext = executionContext

  override def setExecutionContext(executionContext: ExecutionContext): Unit = this.executionContext = executionContext
}
