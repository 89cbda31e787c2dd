package com.dravivo.modules.queue

import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

object Task {

  /**
   * An argument of a microflow call run in the background: its value, its data type and, for an
   * enumeration value, the enumeration's name.
   */
  case class MicroflowArgument(value: AnyRef, dataTypeEnum: DataTypeEnum, enumerationName: Option[String])
}
