package com.dravivo.connectionbus.configuration

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.ILogManager
import org.osgi.service.event.{Event, EventHandler}

case class ConfigEntry[T](name: String, default: Option[T] = None) {
  def value: Option[T] = default
}

abstract class ConfigurationService extends EventHandler {
  protected var logManager: ILogManager = _
  protected var configurationRegistry: ConfigurationRegistry = _

  def setLogManager(logManager: ILogManager): Unit = this.logManager = logManager

  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit =
    this.configurationRegistry = configurationRegistry

  def init(): Unit = ()

  def configEntries: List[ConfigEntry[_]]

  override def handleEvent(event: Event): Unit = ()
}
