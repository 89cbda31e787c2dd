package com.dravivo.configuration

import java.io.{File, FileInputStream}
import java.util.Properties

import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventAdmin}

import scala.jdk.CollectionConverters._

/**
 * Holds the settings of the Java properties file named by MX_PROPERTIES_PATH (a system property
 * of that name wins over the environment variable). Loaded on activation, after which
 * ConfigurationRegistry.UpdatedTopic is posted.
 */
@Component(service = Array(classOf[ConfigurationRegistry]))
class ConfigurationRegistry {
  private var eventAdmin: EventAdmin = _
  @volatile private var settings: Map[String, String] = Map.empty

  @Reference
  def setEventAdmin(eventAdmin: EventAdmin): Unit = this.eventAdmin = eventAdmin

  @Activate
  def activate(): Unit = {
    // Without MX_PROPERTIES_PATH there are no settings and every setting has its default.
    settings = ConfigurationRegistry.settingsPath.fold(Map.empty[String, String])(ConfigurationRegistry.load)
    eventAdmin.postEvent(new Event(ConfigurationRegistry.UpdatedTopic, new java.util.HashMap[String, AnyRef]()))
  }

  /**
   * The parsed value of the setting, or None when the file has no such key or its value is empty.
   * Parse errors propagate.
   */
  def value(param: ConfigParam): Option[Any] =
    settings.get(param.name).filter(_.nonEmpty).map(param.configType.parse(param, _, param.configTypePropsValues))

  /**
   * The directory relative locations default under: the working directory of the runtime.
   */
  def basePath: File = new File(sys.props("user.dir"))
}

object ConfigurationRegistry {
  val PropertiesPathVariable = "MX_PROPERTIES_PATH"
  val UpdatedTopic = "com/dravivo/events/configuration/updated"

  private def settingsPath: Option[String] =
    sys.props.get(PropertiesPathVariable).orElse(sys.env.get(PropertiesPathVariable))

  private def load(path: String): Map[String, String] = {
    val properties = new Properties()
    val in = new FileInputStream(path)
    try properties.load(in) finally in.close()
    properties.asScala.toMap
  }
}
