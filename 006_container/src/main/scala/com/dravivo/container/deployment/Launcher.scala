/*
 * Runs the container start as one Either chain: configuration, component registration, wiring,
 * then sending events, where the first Left skips every later step. On success it prints the
 * component count and blocks the main thread forever. On any error it logs the error and exits
 * with status 1.
 */
package com.dravivo.container.deployment

import cats.implicits._
import com.dravivo.container.componentregistry.ComponentRegistry
import com.dravivo.container.config.{ConfigError, ConfigFromEnvironment, ProjectConfig}
import com.dravivo.container.eventing.Eventing
import com.dravivo.container.logging.Logging
import com.dravivo.container.wiring.Wiring

/**
  * Starts the runtime: reads the components of the project's installation, wires and activates them,
  * starts sending events, then stays up.
  */
private[container] object Launcher extends App with Logging {
  (for {
    config                       <- ProjectConfig.read(args, ConfigFromEnvironment()).toEither.leftMap(ConfigError.toThrowable)
    // getOrElseUpdate keeps an MX_PROJECT_PATH that is already set as a system property.
    _                            = sys.props.getOrElseUpdate("MX_PROJECT_PATH", config.projectDir.toString)
    registered                   <- Either.catchNonFatal(ComponentRegistry.run(Model.project(config, logger))).flatten
    (eventProcessor, components) = registered
    instances                    <- Wiring.wireRuntime(eventProcessor, components)
    _                            <- Eventing.startSendingEvents(eventProcessor, instances)
  } yield instances)
    .map { instances =>
      println(s"Container started with ${instances.size - 1} components.")
      // A thread joining itself never returns, so the JVM stays up.
      Thread.currentThread.join()
    }
    .handleError { error =>
      logger.error(error)
      System.exit(1)
    }
}
