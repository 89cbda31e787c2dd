/*
 * Supplies the container's log level from ConfigFromEnvironment.logLevel, falling back to Off when
 * that setting is unset or unrecognised.
 */
package com.dravivo.container.config

import com.dravivo.container.logging.LogLevels.{LogLevel, Off}

private[container] trait LoggerConfig {
  val logLevel: LogLevel

  val defaultLogLevel: LogLevel = Off
}

object LoggerConfig {
  private[container] lazy val default: LoggerConfig = new LoggerConfig {
    override val logLevel: LogLevel = ConfigFromEnvironment.logLevel.getOrElse(defaultLogLevel)
  }
}
