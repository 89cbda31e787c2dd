package com.dravivo.container.logging

import com.dravivo.container.config.LoggerConfig
import com.dravivo.container.logging.LogLevels.{Off, Verbose}

/**
 * Info messages are written unless the level is Off, verbose ones only at Verbose; errors are
 * always written, with their stack trace at Verbose.
 */
private[container] abstract class Logger(clazz: Class[_]) {
  def write(msg: => String): Unit

  private def name = clazz.getName.stripSuffix("$")

  def info(msg: => String): Unit =
    if (LoggerConfig.default.logLevel != Off) write(s"[INFO] $name: $msg")

  def verbose(msg: => String): Unit =
    if (LoggerConfig.default.logLevel == Verbose) write(s"[VERBOSE] $name: $msg")

  def error(t: Throwable): Unit = {
    write(s"[ERROR] $name: ${t.getMessage}")
    verbose(t.getStackTrace.mkString(t.toString + System.lineSeparator, System.lineSeparator, ""))
  }
}
