/*
 * Describes one typed setting by its name, default and type properties, and caches its current
 * value. ConfigurationService calls read with its registry, which builds a ConfigParam and
 * replaces the cached value. When no configType is given, the companion's factory derives one from
 * the ClassTag.
 */
package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.configuration.ConfigTypes._
import com.dravivo.configuration.{ConfigParam, ConfigurationRegistry}

import scala.reflect.ClassTag

/**
 * One setting of a ConfigurationService: value is the setting's value as last read from the
 * registry, else defaultValue.
 */
final class ConfigEntry[T] private (val name: String,
                                    val defaultValue: Option[T],
                                    val configTypeProps: Map[ConfigTypeProp, Any],
                                    val configType: ConfigType) {
  /**
   * Volatile so that threads calling value see what the last read wrote; until the first read it
   * holds the default.
   */
  @volatile private var current: Option[T] = defaultValue

  def value: Option[T] = current

  private[configuration] def read(registry: ConfigurationRegistry): Unit = {
    val param = ConfigParam(name, configType, configTypeProps.map { case (prop, v) => prop.name -> v })
    // When the registry has no value, the default is used. The cast to T is unchecked, so a value
    // of another type fails only where it is used.
    current = registry.value(param).map(_.asInstanceOf[T]).orElse(defaultValue)
  }
}

object ConfigEntry {
  /**
   * Without a configType, the type follows T: Boolean, Int, Long, String or File.
   */
  def apply[T](name: String,
               defaultValue: Option[T] = None,
               configTypeProps: Map[ConfigTypeProp, Any] = Map.empty,
               configType: Option[ConfigType] = None)(implicit classTag: ClassTag[T]): ConfigEntry[T] =
    new ConfigEntry[T](name, defaultValue, configTypeProps, configType.getOrElse(typeOf(name, classTag.runtimeClass)))

  private def typeOf(name: String, clazz: Class[_]): ConfigType = clazz match {
    // A primitive class matches here, so ConfigEntry[Int] gives IntType. A boxed java.lang.Integer
    // reaches the error case instead.
    case java.lang.Boolean.TYPE => BooleanType
    case java.lang.Integer.TYPE => IntType
    case java.lang.Long.TYPE => LongType
    case c if c == classOf[String] => StringType
    case c if c == classOf[File] => FileType
    case c => throw new IllegalArgumentException(s"Setting '$name' of type ${c.getName} needs a configType.")
  }
}
