/*
 * Mixes in a lazily created console logger named after the mixing class.
 */
package com.dravivo.container.logging

private[container] trait Logging {
  implicit lazy val logger: Logger = new Logger(getClass) with ConsoleOutput
}
