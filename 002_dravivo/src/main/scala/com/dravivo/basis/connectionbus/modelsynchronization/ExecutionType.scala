package com.dravivo.basis.connectionbus.modelsynchronization

sealed trait ExecutionType

/** The command runs on the connection that the synchronization shares between its commands. */
case object SharedConnection extends ExecutionType
