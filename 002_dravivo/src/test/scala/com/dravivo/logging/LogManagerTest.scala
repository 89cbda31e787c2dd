/*
 * Checks that a log node's level decides which of its messages reach standard output.
 * ConnectionBus is raised to WARNING before its node is fetched, while Core keeps its starting
 * level and writes info but not debug.
 */
package com.dravivo.logging

import java.io.{ByteArrayOutputStream, PrintStream}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LogManagerTest {

  @Test
  def levelsFilterWhatIsWritten(): Unit = {
    val logManager = new LogManager
    logManager.setLogLevel("ConnectionBus", LogLevel.WARNING)
    val bus = logManager.getLogNode("ConnectionBus")
    val core = logManager.getLogNode("Core")

    val console = new ByteArrayOutputStream()
    val out = System.out
    // Autoflush sends each line to the buffer, and the finally puts the real System.out back even
    // if a log call throws.
    System.setOut(new PrintStream(console, true))
    try {
      bus.info("bus info")
      bus.warn("bus warning")
      bus.error("bus failed", new IllegalStateException("cause"))
      core.debug("core debug")
      core.info("core info")
    } finally System.setOut(out)

    val written = console.toString
    assertFalse(written.contains("bus info"))
    assertTrue(written.contains("WARNING ConnectionBus: bus warning"))
    assertTrue(written.contains("ERROR ConnectionBus: bus failed"))
    // An error given a throwable also writes the exception's class and message.
    assertTrue(written.contains("java.lang.IllegalStateException: cause"))
    assertFalse(written.contains("core debug"))
    assertTrue(written.contains("INFO Core: core info"))
    assertFalse(bus.isDebugEnabled)
    // The same name returns the same node, so a level set by name before the node was fetched
    // still applies to it.
    assertSame(bus, logManager.getLogNode("ConnectionBus"))
  }
}
