/*
 * Extends the system-wide get request with setters for lock type, result type, disabled security
 * and query timeout, and it narrows the retrieval schema to the basis type. The companion object
 * defines the read-access bit and a sealed set of two lock types. Of these, only
 * SkipLocksIfPossible answers true to skipsLocksIfPossible.
 */
package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.basis.connectionbus.requests.{ResultType, RetrievalSchema}
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest

trait GetRequest extends IGetRequest {
  override def getRetrievalSchema(): RetrievalSchema

  def getLockType(): GetRequest.LockType

  def setLockType(lockType: GetRequest.LockType): Unit

  def setResultType(resultType: ResultType): Unit

  def setSecurityDisabled(securityDisabled: Boolean): Unit

  def setQueryTimeout(queryTimeout: Int): Unit
}

object GetRequest {

  /** Bit of the access rights to retrieve that asks for read access. */
  val ReadAccess: Int = 1

  sealed trait LockType {
    def skipsLocksIfPossible(): Boolean
  }

  case object NoLocking extends LockType {
    override def skipsLocksIfPossible(): Boolean = false
  }

  case object SkipLocksIfPossible extends LockType {
    override def skipsLocksIfPossible(): Boolean = true
  }
}
