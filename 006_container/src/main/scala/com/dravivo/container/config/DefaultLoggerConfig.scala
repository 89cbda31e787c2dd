/*
 * Picks the log level from MX_LOG_LEVEL, checking system properties before environment variables,
 * by the lowercased first letter of its value, so "Verbose" and "v" both select Verbose.
 */
package com.dravivo.container.config

import com.dravivo.container.logging.LogLevels
import com.dravivo.container.logging.LogLevels.LogLevel

private[container] object DefaultLoggerConfig extends LoggerConfig {

  import EnvironmentProperties._

  override lazy val logLevel: LogLevel =
    readFromSystem(MxLogLevel)
      .map(_.value.toLowerCase.headOption.getOrElse(' ')) match {
      case cats.data.Validated.Valid('v') => LogLevels.Verbose
      case cats.data.Validated.Valid('i') => LogLevels.Info
      case cats.data.Validated.Valid('o') => LogLevels.Off
      // A missing value, an empty one (mapped to a space) or an unmatched letter such as "debug"
      // falls back to defaultLogLevel.
      case _                              => defaultLogLevel
    }

}
