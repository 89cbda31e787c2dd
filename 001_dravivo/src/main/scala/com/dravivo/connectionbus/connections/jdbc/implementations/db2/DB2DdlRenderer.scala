package com.dravivo.connectionbus.connections.jdbc.implementations.db2

object DB2DdlRenderer {
  /** The function, in the application's schema, that turns a UTC timestamp into the local time of a time zone. */
  val ToLocalDateTimeFunctionName: String = "MX_TOLOCALDATETIME"
}
