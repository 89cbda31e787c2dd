/*
 * Exposes the main database's connection settings and connection-pool limits as typed values read
 * from the configuration registry. Each setting is a ConfigEntry field listed in configEntries,
 * and each public accessor reads that entry's current value. The OSGi component is registered both
 * as itself and as an EventHandler for the configuration-updated and model-loaded topics, while
 * init and event handling come from ConfigurationService. The log manager and registry references
 * are bound by Declarative Services before the activate method runs init.
 */
package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.configuration.ConfigTypes.{ConfigType, WriteShouldBeAllowed}
import com.dravivo.configuration.{ConfigParam, ConfigurationRegistry}
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, DbmsType}
import com.dravivo.logging.ILogManager
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

import scala.concurrent.duration.DurationInt

@Component(
  service = Array(
    classOf[MainDatabaseConfiguration],
    classOf[EventHandler]
  ),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class MainDatabaseConfiguration extends ConfigurationService with DatabaseConfiguration {
  /**
   * Defaults for the pool entries, converted to milliseconds where needed: 10 seconds gives 10000
   * and 5 minutes gives 300000.
   */
  object ConnectionPooling {
    val MaxWaitMillis: Long = 10.seconds.toMillis
    val MaxActive: Int = 50
    val MaxIdle: Int = 50
    val MinIdle: Int = 0
    val TimeBetweenEvictionRunsMillis: Long = 5.minutes.toMillis
    val SoftMinEvictableIdleTimeMillis: Long = 5.minutes.toMillis
    /**
     * This default is negative and is passed unchanged into its entry and accessor.
     */
    val NumTestsPerEvictionRun: Int = -3
  }

  @Reference
  override def setLogManager(a: ILogManager): Unit = super.setLogManager(a)

  @Reference
  override def setConfigurationRegistry(a: ConfigurationRegistry): Unit = super.setConfigurationRegistry(a)

  @Activate
  override def init(): Unit = super.init()

  /**
   * Turns the raw value into a DbmsType through DbmsType.getType, so the stored value is a
   * DbmsType and not the text. A value that is not a String fails the cast with a
   * ClassCastException, which the catch below does not handle.
   */
  case object DbmsConfigType extends ConfigType {
    // An unknown database type is parsed as an empty string
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = {
      try {
        DbmsType.getType(value.asInstanceOf[String])
      } catch {
        case _: IllegalArgumentException => ""
      }
    }
  }

  /**
   * Only this entry uses a custom ConfigType. The other entries give just a name, a default or a
   * property map.
   */
  private val DatabaseType = ConfigEntry[DbmsType]("DatabaseType", configType = Some(DbmsConfigType))
  private val DatabaseJdbcUrl = ConfigEntry[String]("DatabaseJdbcUrl")
  private val DatabaseHost = ConfigEntry[String]("DatabaseHost")
  private val DatabaseName = ConfigEntry[String]("DatabaseName")
  /**
   * Entries with Some(default) as their second argument are the only ones whose accessors below
   * call get.
   */
  private val DatabaseUseSsl = ConfigEntry[Boolean]("DatabaseUseSsl", Some(false))
  private val OracleServiceName = ConfigEntry[String]("OracleServiceName")
  private val DatabaseUserName = ConfigEntry[String]("DatabaseUserName")
  private val DatabasePassword = ConfigEntry[String]("DatabasePassword")
  private val DatabaseUseIntegratedSecurity = ConfigEntry[Boolean]("DatabaseUseIntegratedSecurity", Some(false))
  /**
   * No default is given here, so the accessor supplies a fallback path. The property map marks the
   * entry with WriteShouldBeAllowed set to true.
   */
  private val BuiltInDatabasePath = ConfigEntry[File]("BuiltInDatabasePath", None, Map(WriteShouldBeAllowed -> true))
  private val ConnectionPoolingMaxWait = ConfigEntry[Long]("ConnectionPoolingMaxWait", Some(ConnectionPooling.MaxWaitMillis))
  private val ConnectionPoolingMaxActive = ConfigEntry[Int]("ConnectionPoolingMaxActive", Some(ConnectionPooling.MaxActive))
  private val ConnectionPoolingMaxIdle = ConfigEntry[Int]("ConnectionPoolingMaxIdle", Some(ConnectionPooling.MaxIdle))
  private val ConnectionPoolingMinIdle = ConfigEntry[Int]("ConnectionPoolingMinIdle", Some(ConnectionPooling.MinIdle))
  private val ConnectionPoolingTimeBetweenEvictionRunsMillis = ConfigEntry[Long]("ConnectionPoolingTimeBetweenEvictionRunsMillis", Some(ConnectionPooling.TimeBetweenEvictionRunsMillis))
  private val ConnectionPoolingSoftMinEvictableIdleTimeMillis = ConfigEntry[Long]("ConnectionPoolingSoftMinEvictableIdleTimeMillis", Some(ConnectionPooling.SoftMinEvictableIdleTimeMillis))
  private val ConnectionPoolingNumTestsPerEvictionRun = ConfigEntry[Int]("ConnectionPoolingNumTestsPerEvictionRun", Some(ConnectionPooling.NumTestsPerEvictionRun))

  /**
   * Lists all seventeen entries declared above, once each and in declaration order.
   */
  override def configEntries: List[ConfigEntry[_]] = List(
    DatabaseType,
    DatabaseJdbcUrl,
    DatabaseHost,
    DatabaseName,
    DatabaseUseSsl,
    OracleServiceName,
    DatabaseUserName,
    DatabasePassword,
    DatabaseUseIntegratedSecurity,
    BuiltInDatabasePath,
    ConnectionPoolingMaxWait,
    ConnectionPoolingMaxActive,
    ConnectionPoolingMaxIdle,
    ConnectionPoolingMinIdle,
    ConnectionPoolingTimeBetweenEvictionRunsMillis,
    ConnectionPoolingSoftMinEvictableIdleTimeMillis,
    ConnectionPoolingNumTestsPerEvictionRun
  )

  /**
   * Entries without a default return their Option as is, so callers must handle an unset value.
   */
  def dbmsType: Option[DbmsType] = DatabaseType.value

  def jdbcUrl: Option[String] = DatabaseJdbcUrl.value

  def host: Option[String] = DatabaseHost.value

  def databaseName: Option[String] = DatabaseName.value

  /**
   * Calls get, which would throw on None; the entry's default of false keeps a value present.
   */
  def useSsl: Boolean = DatabaseUseSsl.value.get

  def oracleServiceName: Option[String] = OracleServiceName.value

  def userName: Option[String] = DatabaseUserName.value

  def password: Option[String] = DatabasePassword.value

  def useIntegratedSecurity: Boolean = DatabaseUseIntegratedSecurity.value.get

  /**
   * Falls back to data/database under basePath. For example, a basePath of /opt/app gives
   * /opt/app/data/database.
   */
  def builtInDatabasePath: File = BuiltInDatabasePath.value.getOrElse(new File(basePath, "data/database"))

  /**
   * Milliseconds, 10000 by default.
   */
  def connectionPoolingMaxWait: Long = ConnectionPoolingMaxWait.value.get

  def connectionPoolingMaxActive: Int = ConnectionPoolingMaxActive.value.get

  def connectionPoolingMaxIdle: Int = ConnectionPoolingMaxIdle.value.get

  def connectionPoolingMinIdle: Int = ConnectionPoolingMinIdle.value.get

  /**
   * Milliseconds, 300000 by default.
   */
  def connectionPoolingTimeBetweenEvictionRunsMillis: Long = ConnectionPoolingTimeBetweenEvictionRunsMillis.value.get

  /**
   * Milliseconds, 300000 by default, taken from the same five-minute constant as the eviction
   * interval.
   */
  def connectionPoolingSoftMinEvictableIdleTimeMillis: Long = ConnectionPoolingSoftMinEvictableIdleTimeMillis.value.get

  def connectionPoolingNumTestsPerEvictionRun: Int = ConnectionPoolingNumTestsPerEvictionRun.value.get
}
