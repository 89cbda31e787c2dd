package com.dravivo.container.config

import java.nio.file.{
  Files,
  Path,
  Paths
}

import cats.implicits._

import com.dravivo.container.logging

import ConfigError.{
  ConfigErrorOr,
  ConfigErrorsOr,
  InstallPathError,
  OverrideInstructionsError
}

/**
  * This is the minimal part of the configuration that is needed for the internals of the container to work.
  *
  * This configuration should not be part of the normal configuration system, as it is needed for the configuration
  * system to actually work! Therefore we are reading this minimally needed information from environment variables
  * instead.
  *
  * We require the following piece of information:
  * 1. the location of the Dravivo Runtime installation
  * 2. instructions to override parts of the configuration
  *
  */
private[container] final case class ConfigFromEnvironment(
  mxInstallPath:        Path,
  overrideInstructions: Map[String, Path]
)

object ConfigFromEnvironment {

  import logging.LogLevels._
  import logging.{ConsoleOutput, Logger}

  /**
   * These names are also looked up as JVM system properties, which take precedence over the
   * environment variables.
   */
  val MxInstallPath              = "MX_INSTALL_PATH"
  val MxPropertiesPath           = "MX_PROPERTIES_PATH"
  val MxLogLevel                 = "MX_LOG_LEVEL"
  /**
   * Lazy, so a logger is only created once an ignored instruction has to be reported.
   */
  private lazy val logger: Logger with ConsoleOutput = new Logger(getClass) with ConsoleOutput

  /**
    * Helper to construct this configuration object. Use [[ConfigFromEnvironment.apply]]
    * instead.
    * @param mxInstallPath the Dravivo Runtime installation directory
    * @param overrideInstructions the raw override instructions, pointing to property files as Strings
    * @return the configuration object needed for this container to run
    */
  private[config] def of(
    mxInstallPath:        Path,
    overrideInstructions: Map[String, String]
  ): ConfigFromEnvironment = {
    val prefix = "override."

    // Filter the raw override instructions on valid input. Log invalid instructions
    val (valid, invalid) = overrideInstructions.partition {
      // A key must be longer than the prefix, so a bare "override." is dropped rather than
      // becoming an empty property name.
      case (propertyName, _) => propertyName.startsWith(prefix) && propertyName.length > prefix.length
    }
    if (invalid.nonEmpty) {
      // The summary goes out at info level. The offending entries are only listed at verbose
      // level.
      logger.info(
        s"The override instructions for runtime launcher contain " +
        s"instructions that don't start with the prefix '$prefix'. " +
        "Those will be ignored."
      )
      logger.verbose(s"The ignored override instructions are $invalid.")
    }

    // Convert the override instructions into paths. Filter them on existing files. Log them if they do not exist.
    val (exist, dontExist) = valid.view.mapValues(Paths.get(_)).toMap.partition {
      // Relative paths are resolved against the working directory. Only existence is tested here.
      case (_, path) => Files.exists(path)
    }
    if (dontExist.nonEmpty) {
      logger.info(
        s"The override instructions for runtime launcher contain " +
        "instructions that point to files that don't exist. Those will be ignored."
      )
      logger.verbose(s"The ignored override instructions are $dontExist.")
    }

    // Remove the prefix from the valid, existing override instructions and apply them
    val overrides: Map[String, Path] =
      exist.map {
        // For example, "override.a.b" becomes "a.b". All keys share the same prefix, so distinct
        // keys stay distinct after it is stripped.
        case (propertyName, path) => (propertyName.drop(prefix.length), path)
      }

    new ConfigFromEnvironment(
      mxInstallPath        = mxInstallPath,
      overrideInstructions = overrides
    )
  }

  /**
    * Constructs the container configuration object from the environment variables.
    * @return The configuration object, or a list of errors that occurred.
    */
  private[container] def apply(): ConfigErrorsOr[ConfigFromEnvironment] = {
    (readMxInstallPath.toValidatedNel, readOverrideInstructions.toValidatedNel).mapN(of)
  }

  /**
    * Attempts to read the location of the Dravivo Runtime installation from an environment variable. If
    * the environment variable is not set or the location does not exist,
    * an error will be returned.
    * @return the Dravivo Runtime installation
    */
  private def readMxInstallPath: ConfigErrorOr[Path] = {
    // An unset variable and a non-existent path both end up wrapped in InstallPathError.
    readString(MxInstallPath)
      .andThen(toPath)
      .leftMap(cause => InstallPathError(cause))
  }

  /**
    * Attempts to read a (potentially empty) map of override instructions. The keys in this map are the names
    * of configuration parameters that need to be overridden. The values are paths to files, as Strings.
    * @return the (potentially empty) map of override instructions
    */
  private def readOverrideInstructions: ConfigErrorOr[Map[String, String]] = {
    // Unlike the install path, an unset variable is not an error and yields an empty map. Only a
    // set but unusable path fails.
    readString(MxPropertiesPath).toOption
      .map(
        toPath(_)
          .andThen(readProperties)
          .leftMap(OverrideInstructionsError(_))
      )
      .getOrElse(Map.empty[String, String].valid)
  }

  /** Will attempt to read the log level from the environment variables */
  val logLevel: Option[LogLevel] = readString(MxLogLevel).toOption.flatMap(_.toLowerCase().headOption) match {
    // Only the first character is compared, ignoring case, so "INFO", "i" and "inf" all mean Info.
    // An empty or unmatched value gives None.
    case Some('o') => Some(Off)
    case Some('i') => Some(Info)
    case Some('v') => Some(Verbose)
    case _ => None
  }

}
