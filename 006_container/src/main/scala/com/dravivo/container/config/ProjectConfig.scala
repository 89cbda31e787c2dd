/*
 * Builds the project settings from the first program argument plus an environment result that is
 * already validated. read joins the two with mapN, so a missing argument and bad environment
 * values are reported together rather than stopping at the first. resolveRelative then checks
 * individual paths against the filesystem.
 */
package com.dravivo.container.config

import java.nio.file.{Files, Path}

import cats.implicits._

import ConfigError.{ConfigErrorOr, ConfigErrorsOr, MissingProgramArgument, NoPathError, ProjectDirError}

/**
 * The project directory comes from the first program argument; the rest from the environment.
 */
private[container] final case class ProjectConfig(
  projectDir:           Path,
  installationDir:      Path,
  overrideInstructions: Map[String, Path]
) extends Config {

  def resolveRelative(base: Path, relative: String): Either[String, Path] = {
    val resolved = base.resolve(relative)
    // Gives Left with the NoPathError text when the resolved path does not exist. Per
    // Path.resolve, an absolute relative argument replaces base entirely.
    if (Files.exists(resolved)) Right(resolved) else Left(NoPathError(resolved).toString)
  }
}

private[container] object ProjectConfig {

  def read(args: Array[String], environment: ConfigErrorsOr[ConfigFromEnvironment]): ConfigErrorsOr[ProjectConfig] =
    (readProjectDir(args).toValidatedNel, environment).mapN { (projectDir, env) =>
      ProjectConfig(projectDir, env.mxInstallPath, env.overrideInstructions)
    }

  private def readProjectDir(args: Array[String]): ConfigErrorOr[java.nio.file.Path] =
    args.headOption
      .toValid(MissingProgramArgument("project directory"))
      .andThen(toPath)
      .leftMap(ProjectDirError(_))
}
