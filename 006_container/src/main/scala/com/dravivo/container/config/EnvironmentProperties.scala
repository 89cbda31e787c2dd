package com.dravivo.container.config

import cats.data.Validated
import cats.implicits._

import scala.util.Properties.{propOrNone, envOrNone}

object EnvironmentProperties {

  type PropertyName = String
  type PropertyValue = String

  private[config] case class Property(
    name: PropertyName,
    value: PropertyValue
  )

  /**
   * Each factory pairs a value with its fixed name, e.g. mxLogLevel("info") gives
   * Property("MX_LOG_LEVEL", "info").
   */
  private[container] object Property {

    def mxInstallPath(value: String): Property =
      Property(MxInstallPath, value)

    def mxPropertiesPath(value: String): Property =
      Property(MxPropertiesPath, value)

    def mxLogLevel(value: String): Property =
      Property(MxLogLevel, value)

  }

  val MxInstallPath = "MX_INSTALL_PATH"
  val MxPropertiesPath = "MX_PROPERTIES_PATH"
  val MxLogLevel = "MX_LOG_LEVEL"

  /**
    * Creates runtime application configuration by reading the `MX_INSTALL_PATH` and `MX_PROPERTIES_PATH` properties.
    *
    * @return [[EnvironmentProperties]] object
    */
  def apply(): EnvironmentProperties =
    // MX_LOG_LEVEL is not read here; DefaultLoggerConfig reads it on its own.
    EnvironmentProperties(readFromSystem(MxInstallPath), readFromSystem(MxPropertiesPath))

  // System properties take precedence over environment variables
  def readFromSystem(
    name: String
  ): Validated[ConfigError.MissingEnvironmentVariable, Property] = {
    // If both -DMX_LOG_LEVEL and the environment variable are set, the -D value is used.
    val value = propOrNone(name) orElse envOrNone(name)
    // The error names the key even when only a system property was expected.
    value.map(Property(name, _)).toValid(ConfigError.MissingEnvironmentVariable(name))
  }

}

/** Reads the config from environment.
  *
  * @param installPath appliction base path property
  * @param propertiesPath path to custom runtime settings
  */
private[container] case class EnvironmentProperties(
  installPath: Validated[ConfigError.MissingEnvironmentVariable, EnvironmentProperties.Property],
  propertiesPath: Validated[ConfigError.MissingEnvironmentVariable, EnvironmentProperties.Property]
)
