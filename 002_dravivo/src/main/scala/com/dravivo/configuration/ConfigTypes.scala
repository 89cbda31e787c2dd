package com.dravivo.configuration

import java.io.File

object ConfigTypes {

  /**
   * Turns the text of a setting into its value; the props are the ones the setting declares, by
   * name.
   */
  trait ConfigType {
    def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any
  }

  sealed trait ConfigTypeProp {
    def name: String = toString
  }

  /**
   * Set to true on a File setting whose location the runtime writes to.
   */
  case object WriteShouldBeAllowed extends ConfigTypeProp

  case object StringType extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value.toString
  }

  case object BooleanType extends ConfigType {
    // Only "true" and "false", ignoring case; other text throws IllegalArgumentException.
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value.toString.toBoolean
  }

  case object IntType extends ConfigType {
    // Malformed text throws NumberFormatException.
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value.toString.toInt
  }

  case object LongType extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value.toString.toLong
  }

  case object FileType extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = {
      val file = new File(value.toString)
      if (configTypePropsValues.get(WriteShouldBeAllowed.name).contains(true) && file.exists() && !file.canWrite)
        throw new IllegalArgumentException(s"Setting '${param.name}': '$file' is not writable.")
      file
    }
  }
}
