package com.dravivo.connectionbus.connections.jdbc.implementations.db2

object DB2Mapper {
  /** The longest VARCHAR DB2 stores inline; a longer or unlimited string is a CLOB. */
  val MaxVarcharLength: Int = 32672
}
