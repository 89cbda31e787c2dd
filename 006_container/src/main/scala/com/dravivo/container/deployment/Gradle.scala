/*
 * Command-line entry point that reads project config from arguments and environment, runs the
 * Gradle generator on a model built from it, and logs each written file's real path; failures are
 * logged and exit with status 1.
 */
package com.dravivo.container.deployment

import com.dravivo.container.config.{ConfigFromEnvironment, ProjectConfig}
import com.dravivo.container.logging.Logging
import cats.implicits._
import com.dravivo.container.config.ConfigError

private[container] object Gradle extends App with Logging {
  (for {
    // Config errors are converted to Throwables before joining the chain.
    config                                  <- ProjectConfig.read(args, ConfigFromEnvironment()).toEither.leftMap(ConfigError.toThrowable)
    generated                               <- Runners.runGradleGenerator(Model.project(config, logger))(config)
    (projectProperties, gradleProject, gradleBuild) = generated
  } yield {
    logger.info("Gradle project properties written to: " ++ projectProperties.toRealPath().toString)
    logger.info("Gradle project build file written to: " ++ gradleProject.toRealPath().toString)
    // The build file path may be absent.
    gradleBuild.foreach(p => logger.info("Gradle build file written to: " ++ p.toRealPath().toString))
  }).handleError { error =>
    logger.error(error)
    System.exit(1)
  }
}
