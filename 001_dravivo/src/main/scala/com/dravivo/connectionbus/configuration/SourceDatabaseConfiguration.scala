package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigurationRegistry}
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, DbmsType}
import com.dravivo.logging.ILogManager
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

import scala.concurrent.duration._

/**
  * The configuration of the source database connection to be used by the Connection Bus.
  */
@Component(
  service = Array(classOf[SourceDatabaseConfiguration], classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class SourceDatabaseConfiguration
    extends ConfigurationService
    with DatabaseConfiguration {
  /**
   * Overridden only to carry the annotation; declarative services binds mandatory references
   * before the activate method runs.
   */
  @Reference
  override def setLogManager(a: ILogManager): Unit = super.setLogManager(a)

  @Reference
  override def setConfigurationRegistry(a: ConfigurationRegistry): Unit =
    super.setConfigurationRegistry(a)

  /**
   * Runs once the logger and registry references above are bound.
   */
  @Activate
  override def init(): Unit = super.init()

  /**
   * Kept as a def so the private vals below are read only when called; a call made during
   * superclass construction, before they are initialised, would see nulls in this list.
   */
  override def configEntries: List[ConfigEntry[_]] =
    List(
      DatabaseType,
      DatabaseJdbcUrl,
      DatabaseHost,
      DatabaseName,
      DatabaseUseSsl,
      OracleServiceName,
      DatabaseUserName,
      DatabasePassword,
      DatabaseUseIntegratedSecurity,
      BuiltInDatabasePath
    )

  case object DbmsConfigType extends ConfigTypes.ConfigType {
    override def parse(param: ConfigParam,
                       value: Any,
                       configTypePropsValues: Map[String, Any]): Any = {
      try {
        DbmsType.getType(value.asInstanceOf[String])
      } catch {
        // An unrecognised DBMS name yields an empty string instead of failing the parse; a
        // non-String value still throws ClassCastException from the cast above.
        case _: IllegalArgumentException => ""
      }
    }
  }

  /**
    * The type of database management system (DBMS) the Connection Bus should connect to (MySQL,
    * Oracle, etc.).
    */
  private val DatabaseType =
    ConfigEntry[DbmsType]("SourceDatabaseType", configType = Some(DbmsConfigType))
  def dbmsType: Option[DbmsType] = DatabaseType.value

  /**
    * The JDBC URL used by the Connection Bus to connect to the database.
    */
  private val DatabaseJdbcUrl = ConfigEntry[String]("SourceDatabaseJdbcUrl")
  def jdbcUrl: Option[String] = DatabaseJdbcUrl.value

  /**
    * The host of the database to be used by the Connection Bus, may include a port number.
    */
  private val DatabaseHost = ConfigEntry[String]("SourceDatabaseHost")
  def host: Option[String] = DatabaseHost.value

  /**
    * The name of the database to be used by the Connection Bus.
    */
  private val DatabaseName = ConfigEntry[String]("SourceDatabaseName")
  def databaseName: Option[String] = DatabaseName.value

  /**
    * Whether to use an encrypted connection to the database.
    */
  private val DatabaseUseSsl =
    // useSsl calls .get on this entry, so it counts on the Some(false) default when the setting is
    // absent.
    ConfigEntry[Boolean]("SourceDatabaseUseSsl", Some(false))
  def useSsl: Boolean = DatabaseUseSsl.value.get

  /**
    * The custom service name of the database to be used by the Connection Bus.
    */
  private val OracleServiceName =
    ConfigEntry[String]("SourceOracleServiceName")
  def oracleServiceName: Option[String] = OracleServiceName.value

  /**
    * The name of the database user to connect as.
    */
  private val DatabaseUserName = ConfigEntry[String]("SourceDatabaseUserName")
  def userName: Option[String] = DatabaseUserName.value

  /**
    * The password to connect with.
    */
  private val DatabasePassword = ConfigEntry[String]("SourceDatabasePassword")
  def password: Option[String] = DatabasePassword.value

  /**
    * Whether to use integrated security.
    */
  private val DatabaseUseIntegratedSecurity =
    // useIntegratedSecurity calls .get on this entry, so it counts on the Some(false) default.
    ConfigEntry[Boolean]("SourceDatabaseUseIntegratedSecurity", Some(false))
  def useIntegratedSecurity: Boolean = DatabaseUseIntegratedSecurity.value.get

  /**
    * The path to the storage location of the built-in database.
    */
  private val BuiltInDatabasePath = ConfigEntry[File](
    "SourceBuiltInDatabasePath",
    configTypeProps = Map(ConfigTypes.WriteShouldBeAllowed -> true)
  )
  def builtInDatabasePath: File =
    // With no configured path this falls back under basePath, e.g. basePath "/app" gives
    // "/app/data/database".
    BuiltInDatabasePath.value.getOrElse(new File(basePath, "data/database"))

  /**
    * The number of milliseconds to wait for a database connection to be available when the pool is exhausted.
    */
  def connectionPoolingMaxWait: Long =
    ConnectionPooling.MaxWaitMillis

  /**
    * The maximum number of active connections that can be allocated from the pool at the same time.
    */
  def connectionPoolingMaxActive: Int = ConnectionPooling.MaxActive

  /**
    * The maximum number of connections that can remain idle.
    */
  def connectionPoolingMaxIdle: Int = ConnectionPooling.MaxIdle

  /**
    * The minimum number of connections that can remain idle.
    */
  def connectionPoolingMinIdle: Int = ConnectionPooling.MinIdle

  /**
    * The number of milliseconds to sleep between runs of the idle connection validation/cleaner thread.
    */
  def connectionPoolingTimeBetweenEvictionRunsMillis: Long =
    ConnectionPooling.TimeBetweenEvictionRunsMillis

  /**
    * The minimum amount of time a connection may sit idle in the pool before it is eligible for eviction by the
    * idle connection evictor.
    */
  def connectionPoolingSoftMinEvictableIdleTimeMillis: Long =
    ConnectionPooling.SoftMinEvictableIdleTimeMillis

  /**
    * The number of connections to examine for each run of the idle connection validation/cleaner thread.
    */
  def connectionPoolingNumTestsPerEvictionRun: Int =
    ConnectionPooling.NumTestsPerEvictionRun

  object ConnectionPooling {
    /**
     * 10 seconds gives 10000 milliseconds.
     */
    val MaxWaitMillis = 10.seconds.toMillis
    val MaxActive = 50
    val MaxIdle = 50
    val MinIdle = 0
    /**
     * 5 minutes gives 300000 milliseconds, the same as the idle time below.
     */
    val TimeBetweenEvictionRunsMillis = 5.minutes.toMillis
    val SoftMinEvictableIdleTimeMillis = 5.minutes.toMillis
    /**
     * Negative on purpose; keep the sign when changing it.
     */
    val NumTestsPerEvictionRun = -3
  }
}
