/*
 * Closed set of three log levels, from Off up to Verbose.
 */
package com.dravivo.container.logging

object LogLevels {
  sealed trait LogLevel
  case object Off extends LogLevel
  case object Info extends LogLevel
  case object Verbose extends LogLevel
}
