/*
 * Reads the project configuration from the arguments and environment, renders the project's
 * deployment model with the dot generator and prints the written file's real path.
 */
package com.dravivo.container.deployment

import cats.implicits._
import com.dravivo.container.config.{ConfigError, ConfigFromEnvironment, ProjectConfig}
import com.dravivo.container.deployment.Runners.runDotGenerator
import com.dravivo.container.logging.Logging

private[container] object Diagram extends App with Logging {
  ProjectConfig
    .read(args, ConfigFromEnvironment())
    .toEither
    .leftMap(ConfigError.toThrowable)
    .flatMap(config => runDotGenerator(Model.project(config, logger)))
    .map(result => println(s"Diagram written to: ${result.toRealPath()}"))
    .handleError { error =>
      // Any failure from reading config or generating ends here, and the process exits with status
      // 1.
      logger.write("Failed to generate diagram.")
      logger.error(error)
      System.exit(1)
    }
}
