/*
 * Builds configuration error values whose text nests causes under headings with growing
 * indentation, plus cats Validated aliases for gathering them. toThrowable turns a non-empty list
 * of errors into one exception.
 */
package com.dravivo.container.config

import java.nio.file.Path

import cats.data.{NonEmptyList, Validated, ValidatedNel}

private[container] object ConfigError {

  sealed trait ConfigError

  /**
   * The covariant aliases carry either a non-empty list of errors or a single error.
   */
  type ConfigErrorsOr[+A] = ValidatedNel[ConfigError, A]
  type ConfigErrorOr[+A]  = Validated[ConfigError, A]

  abstract class ErrorMessage(message: String) extends ConfigError {
    override def toString: String = message
  }

  /**
   * The heading and cause go on separate lines, then the whole block is indented, so each wrapping
   * level shifts an inner cause two more spaces.
   */
  abstract class NestedError(message: String, cause: ConfigError)
      extends ErrorMessage(indent(s"$message${System.lineSeparator}Caused by: $cause"))

  case class ProjectDirError(cause: ConfigError)
      extends NestedError("Error finding project deployment directory.", cause)

  case class InstallPathError(cause: ConfigError)
      extends NestedError("Error finding mx install path.", cause)

  case class OverrideInstructionsError(cause: ConfigError)
      extends NestedError("Error parsing overrides properties file.", cause)

  case class MissingEnvironmentVariable(envVarName: String)
      extends ErrorMessage(s"Missing environment variable: $envVarName.")

  case class MissingProgramArgument(argName: String)
      extends ErrorMessage(s"Missing program argument: $argName.")

  case class NoPathError(path: Path) extends ErrorMessage(s"The path $path does not exist.")
  case class NotAFileError(path: Path) extends ErrorMessage(s"'$path' is not a file.")

  /**
   * (?m) lets ^ match at every line start, so "a\nb" becomes "  a\n  b".
   */
  private def indent(string: String): String = string.replaceAll("(?m)^", "  ")

  /**
   * Only the heading stays flush; each error's lines are indented.
   */
  def toThrowable(errors: NonEmptyList[ConfigError]): Throwable =
    new Throwable(
      "Configuration Errors:" +
        System.lineSeparator() +
        indent(errors.toList.mkString(System.lineSeparator()))
    )
}
