/*
 * Reads the project config from the arguments and environment, builds its deployment model, writes
 * its component info file through Runners, and exits with status 1 on any error.
 */
package com.dravivo.container.deployment

import cats.implicits._
import com.dravivo.container.config.{ConfigError, ConfigFromEnvironment, ProjectConfig}
import com.dravivo.container.logging.Logging

private[container] object WriteComponentInfo extends App with Logging {
  ProjectConfig
    .read(args, ConfigFromEnvironment())
    .toEither
    .leftMap(ConfigError.toThrowable)
    .flatMap(config => Runners.runComponentInfoWriter(Model.project(config, logger)))
    .map(path => logger.verbose(s"Wrote component info to ${path}."))
    .handleError(error => {
      logger.error(error)
      // Config errors and write failures both end here, so a non-zero exit status marks either
      // kind.
      System.exit(1)
    })
}
