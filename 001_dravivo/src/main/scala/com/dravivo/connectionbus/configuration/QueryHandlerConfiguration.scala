/*
 * Exposes three boolean switches that control the data storage query handler, as an OSGi component
 * registered both as its own service and as an event handler for the configuration-updated and
 * model-loaded topics. Each public getter resolves its entry through lookupVariable, which checks
 * sources in a fixed order.
 */
package com.dravivo.connectionbus.configuration

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.ILogManager
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

@Component(service = Array(classOf[QueryHandlerConfiguration], classOf[EventHandler]), property = Array(
  "event.topics:String=com/dravivo/events/configuration/updated",
  "event.topics:String=com/dravivo/events/model/loaded"))
class QueryHandlerConfiguration extends ConfigurationService {

  @Reference
  override def setLogManager(logManager: ILogManager): Unit = {
    super.setLogManager(logManager)
  }

  @Reference
  override def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit = {
    super.setConfigurationRegistry(configurationRegistry)
  }

  @Activate
  override def init(): Unit = super.init()

  /**
   * Being a def, the list is built at each call from the private vals declared below.
   */
  override def configEntries: List[ConfigEntry[_]] = List(
    UseNewQueryHandler,
    QueryHandlerFallback,
    FailOnQueryDifference)

  private val UseNewQueryHandler: ConfigEntry[Boolean] = ConfigEntry[Boolean](
    name = "DataStorage.UseNewQueryHandler",
    defaultValue = Some(false)
  )

  private val QueryHandlerFallback = ConfigEntry[Boolean](
    name = "DataStorage.QueryHandlerFallback",
    defaultValue = Some(true)
  )

  private val FailOnQueryDifference = ConfigEntry[Boolean](
    name = "DataStorage.FailOnQueryDifference",
    defaultValue = Some(false)
  )

  /**
    * Whether the new query handler is used.
    */
  def useNewQueryHandler: Boolean = lookupVariable(UseNewQueryHandler) {
    // StringOps.toBoolean accepts "true" or "false" in any case; any other string throws
    // IllegalArgumentException.
    _.toBoolean
  }

  /**
    * If there's a fallback from new query handler to standard query handler.
    */
  def queryHandlerFallback: Boolean = lookupVariable(QueryHandlerFallback) {
    _.toBoolean
  }

  /**
    * Whether a difference between the new and the current query handler counts as a failure.
    */
  def failOnQueryDifference: Boolean = lookupVariable(FailOnQueryDifference) {
    _.toBoolean
  }

  private def lookupVariable[T](configEntry: ConfigEntry[T])(f: (String) => T): T = {
    // Throws NoSuchElementException if no source yields a value and the entry's own value is None.
    lookupOptionalVariable(configEntry)(f).get
  }

  private def lookupOptionalVariable[T](configEntry: ConfigEntry[T])(f: (String) => T): Option[T] = {
    /**
      * Replaces the characters that are not allowed in a POSIX environment variable name
      */
    def posixCompliantName(str: String) : String = {
      // For example, "DataStorage.UseNewQueryHandler" becomes "DataStorage_UseNewQueryHandler",
      // and a leading digit gets an underscore prefix, so "1x" becomes "_1x".
      str.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("^([0-9])", "_$1")
    }

    // The order is system property, then the env variable with the raw name, then the sanitized
    // env name. Empty strings fall through to the next source. A non-empty but unparseable value
    // such as "yes" throws instead of falling back. configEntry.value is used as-is, without f.
    sys.props.get(configEntry.name)
      .filter(_.nonEmpty)
      .orElse(sys.env.get(configEntry.name))
      .filter(_.nonEmpty)
      .orElse(sys.env.get(posixCompliantName(configEntry.name)))
      .filter(_.nonEmpty).map(f)
      .orElse(configEntry.value)
  }

}
