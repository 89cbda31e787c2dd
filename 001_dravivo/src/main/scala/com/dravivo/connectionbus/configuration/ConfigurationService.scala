/*
 * Reads a component's configEntries from the ConfigurationRegistry in init and again on every OSGi
 * event it handles. Both setters must run before init, because readEntries uses the registry and,
 * when a read fails, the logger.
 */
package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.{ILogManager, ILogNode}
import org.osgi.service.event.{Event, EventHandler}

import scala.util.control.NonFatal

/**
 * Base of the configuration components: their entries are read from the registry on activation
 * and again on every event the component subscribes to.
 */
abstract class ConfigurationService extends EventHandler {
  private var logger: ILogNode = _
  private var configurationRegistry: ConfigurationRegistry = _

  def setLogManager(logManager: ILogManager): Unit = logger = logManager.getLogNode("Configuration")

  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit =
    this.configurationRegistry = configurationRegistry

  def init(): Unit = readEntries()

  def configEntries: List[ConfigEntry[_]]

  protected def basePath: File = configurationRegistry.basePath

  override def handleEvent(event: Event): Unit = readEntries()

  private def readEntries(): Unit = configEntries.foreach { entry =>
    try entry.read(configurationRegistry)
    catch {
      // An invalid value is logged with the setting's name and rethrown, so the entries after it
      // in the list are not read in that pass.
      case NonFatal(e) =>
        logger.error(s"Setting '${entry.name}' has an invalid value: ${e.getMessage}")
        throw e
    }
  }
}
