package com.dravivo.container.config

import cats.data.Validated
import cats.implicits._

import scala.util.Properties

private[container] object Environment {

  type PropertyName  = String
  type PropertyValue = String

  case class Property(name: PropertyName, value: PropertyValue)

  val MxInstallPath    = "MX_INSTALL_PATH"
  val MxPropertiesPath = "MX_PROPERTIES_PATH"
  val MxLogLevel       = "MX_LOG_LEVEL"

  /**
    * Creates runtime application configuration by reading the `MX_INSTALL_PATH` and `MX_PROPERTIES_PATH` properties.
    *
    * @return [[Environment]] object
    */
  def apply(): Environment =
    // Both lookups always run; a missing one stays Invalid in its field instead of failing
    // construction.
    Environment(readFromSystem(MxInstallPath), readFromSystem(MxPropertiesPath))

  // Environment variables take precedence over system properties
  def readFromSystem(name: String): Validated[ConfigError.MissingEnvironmentVariable, Property] = {
    // Reverse of EnvironmentProperties.readFromSystem, so the same name can resolve to different
    // values in the two objects.
    val value = Properties.envOrNone(name) orElse Properties.propOrNone(name)
    // A variable set to an empty string still counts as present and gives Valid.
    value map { new Property(name, _) } toValid ConfigError.MissingEnvironmentVariable(name)
  }

}

/**
  * Reads the config from environment.
  *
  * @param installPath appliction base path property
  * @param propertiesPath path to custom runtime settings
  */
private[container] case class Environment(
  installPath: Validated[ConfigError.MissingEnvironmentVariable, Environment.Property],
  propertiesPath: Validated[ConfigError.MissingEnvironmentVariable, Environment.Property]
)
