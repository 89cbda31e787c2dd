package com.dravivo.connectionbus.configuration

import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.EventHandler

/**
 * Published both as this type and as an EventHandler on the two topics; the event handling comes
 * from ConfigurationService.
 */
@Component(
  service = Array(classOf[DataStorageConfiguration], classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/configuration/updated",
    "event.topics:String=com/dravivo/events/model/loaded"
  )
)
class DataStorageConfiguration extends ConfigurationService {
  private val EnableDiagnostics = ConfigEntry[Boolean]("DataStorage.EnableDiagnostics", Some(false))
  private val LimitXPath = ConfigEntry[Boolean]("DataStorage.LimitXPath", Some(false))
  private val JdbcLoginTimeout = ConfigEntry[Int]("DataStorage.JdbcLoginTimeout", Some(5000))
  private val NewIdentifierMaxWaitTime = ConfigEntry[Int]("DataStorage.NewIdentifierMaxWaitTime", Some(5000))
  private val UseNetworkTimeout = ConfigEntry[Boolean]("DataStorage.UseNetworkTimeout", Some(true))
  /**
   * This key, like three others below, lacks the DataStorage. prefix; renaming it changes the
   * setting name existing configurations use.
   */
  private val ReadCommittedSnapshot = ConfigEntry[Boolean]("ReadCommittedSnapshot", Some(true))
  private val MaxThreadsPerDataStoreRequest = ConfigEntry[Int]("MaxThreadsPerDataStoreRequest", Some(20))
  private val SchedulerThreads = ConfigEntry[Int]("DataStorage.SchedulerThreads", Some(1))
  private val ReturnOnlyNecessaryDDLCommands = ConfigEntry[Boolean]("ReturnOnlyNecessaryDDLCommands", Some(false))
  /**
   * The default -1 keeps slow-query logging off; any value of 0 or more turns it on, so 0 logs
   * every query.
   */
  private val LogMinDurationQuery = ConfigEntry[Int]("LogMinDurationQuery", Some(-1))

  @Reference
  override def setLogManager(logManager: com.dravivo.logging.ILogManager): Unit = super.setLogManager(logManager)
  @Reference
  override def setConfigurationRegistry(a: com.dravivo.configuration.ConfigurationRegistry): Unit = super.setConfigurationRegistry(a)
  /**
   * OSGi DS binds both mandatory references before calling the Activate method, so init sees the
   * log manager and registry already set.
   */
  @Activate
  override def init(): Unit = super.init()

  override def configEntries: List[ConfigEntry[_]] = {
    // Every entry declared above must appear here once; the order differs from the declarations.
    List(
      EnableDiagnostics,
      LimitXPath,
      JdbcLoginTimeout,
      UseNetworkTimeout,
      NewIdentifierMaxWaitTime,
      ReadCommittedSnapshot,
      MaxThreadsPerDataStoreRequest,
      SchedulerThreads,
      ReturnOnlyNecessaryDDLCommands,
      LogMinDurationQuery
    )
  }

  /**
   * value.get throws when an entry holds no value, so each entry above declares a Some default.
   */
  def enableDiagnostics: Boolean = EnableDiagnostics.value.get

  def limitXPath: Boolean = LimitXPath.value.get

  def jdbcLoginTimeout: Int = JdbcLoginTimeout.value.get

  def newIdentifierMaxWaitTime: Int = NewIdentifierMaxWaitTime.value.get

  def useNetworkTimeout: Boolean = UseNetworkTimeout.value.get

  def readCommittedSnapshot: Boolean = ReadCommittedSnapshot.value.get

  /**
   * Optional config field for multi-threading a logical node statement
   */
  def maxThreadsPerDataStoreRequest: Int = MaxThreadsPerDataStoreRequest.value.get

  /**
   * Optional config field for setting the number of threads that can be used by a schedule task in a single app/osgi container
   */
  def schedulerThreads: Int = SchedulerThreads.value.get

  /**
   * The runtime provides all 'needed' DDL commands, when you set this value to false.
   * False is the default value, used by the runtime.
   *
   * With a true value, the runtime provides only 'necessary' DDL commands.
   * You must be aware of the 'necessary' DDL commands.
   *
   *  For example:
   *
   * Create Table Varchar(80)
   * Alter table increase varchar size Varchar(128)
   *
   * False provides commands:
   *
   * Create Table Varchar(128)
   * Alter table increase varchar size Varchar(128)
   *
   * True provides commands:
   *
   * Create Table Varchar(128)
   *
   * */
  def returnOnlyNecessaryDDLCommands: Boolean = ReturnOnlyNecessaryDDLCommands.value.get

  /**
    * Log the slow queries to the log file, by default, logging is turned off.
    * should contain the lower limit of the execution time of the query in milliseconds.

    * Examples:
    * LogMinDurationQuery: 10
    * LogMinDurationQuery: 300
    * LogMinDurationQuery: 300000
    *
    * Any value equal to, or greater than 0, enables logging.
    * Any other value, i.e: -1 is disabled.
    * Logging is disabled by default.
    */
  def logMinDurationQuery: Int = LogMinDurationQuery.value.get
}
