package com.dravivo.basis.connectionbus.requests.types

trait GetRequest

object GetRequest {
  sealed trait LockType {
    def skipsLocksIfPossible: Boolean
  }

  case object NoLocking extends LockType {
    override def skipsLocksIfPossible: Boolean = false
  }
}
