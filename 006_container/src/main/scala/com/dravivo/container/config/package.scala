package com.dravivo.container

import java.io.FileInputStream
import java.nio.file.{
  Files,
  Path,
  Paths

}
import java.util.Properties

import scala.jdk.CollectionConverters._
import scala.util.Properties.{ envOrNone, propOrNone }

import cats.data.Validated
import cats.implicits._

import com.dravivo.container.config.ConfigError
import com.dravivo.container.config.ConfigError.{
  ConfigErrorOr,
  MissingEnvironmentVariable,
  NoPathError,
  NotAFileError
}

package object config {

  /**
    * Attempts to read a string from either the JVM system properties or the environment variables.
    * It first checks whether the JVM property is set. If it is not set, then it will attempt to read
    * the environment variable. If neither is set, it will return the [[ConfigError.MissingEnvironmentVariable]] error.
    * @param envVarName the name of the environment variable to attempt to read
    * @return the content of the environment variable
    */

  private[config] def readString(envVarName: String): ConfigErrorOr[String] = {
    // A system property with the same name shadows the environment variable. The error names the
    // variable either way.
    propOrNone(envVarName)
      .orElse(envOrNone(envVarName))
      .toValid(MissingEnvironmentVariable(envVarName))
  }

  /**
    * Attempts to convert a filename to a path, validating that the path points to an existing file system object
    * @param filename the name of the file
    * @return the path to the file system object
    */

  private[config] def toPath(filename: String): ConfigErrorOr[Path] = {
    // Only existence is checked, so directories pass and are rejected later by readProperties
    // where needed.
    Paths
      .get(filename)
      .valid
      .ensureOr(NoPathError)(Files.exists(_))
  }

  /**
    * Attempts to read a properties file from the location pointed to by the provided path.
    * @param path the path to the properties file
    * @return the entries of the properties file as a map, or an error if the path does not point to a regular file
    */

  private[config] def readProperties[config](path: Path): Validated[ConfigError.ConfigError, Map[String, String]] = {
    path.valid
      .ensureOr(NotAFileError)(Files.isRegularFile(_))
      .map(path => {
        val properties = new Properties()
        val in = new FileInputStream(path.toFile)
        // The stream is closed even if loading throws. Load failures propagate as exceptions
        // rather than as a ConfigError. The file is read as ISO 8859-1.
        try properties.load(in) finally in.close()
        properties.asScala.toMap
      })
  }

}
