/*
 * Decides once, on first access, whether verbose logs print, preferring the environment over
 * system properties.
 */
package com.dravivo.container.support

import scala.util.{Properties, Try}

private[support] object Logger {
  lazy val verboseEnabled: Boolean = readFromSystem("MX_LOGGING_VERBOSE") match {
    // Values that do not parse as a boolean, such as "yes", count as false.
    case Some(x) => Try(x.toBoolean).getOrElse(false)
    case _ => false
  }

  private def readFromSystem(name: String) = {
    Properties.envOrNone(name) orElse Properties.propOrNone(name)
  }
}
