/*
 * Gives the synchronization tests a throwaway database, either an in-memory HSQLDB or a new
 * PostgreSQL database on a local server, behind a JdbcDataStore with a test configurator. The
 * constructor creates the database, builds logging and core proxies and opens a store. sync and
 * synchronize reopen the store first, so each run starts with a new mapper and connection pool,
 * then run the generated DDL until an analysis leaves nothing to do. Small JDBC helpers read rows,
 * columns, indexes and sequence values through the store's connections. close shuts the store down
 * and removes the database.
 */
package com.dravivo.connectionbus.modelsynchronization

import java.io.File
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{Connection, DriverManager}
import java.util.UUID
import javax.sql.DataSource

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.{DateTimeLocalizationConverter, HsqldbDdlRenderer, HsqldbMapper, HsqldbRenderer}
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.{PostgreSqlDdlRenderer, PostgreSqlMapper, PostgreSqlRenderer}
import com.dravivo.connectionbus.connections.jdbc.rendering.{IOqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.{ILogManager, ILogNode}
import org.hsqldb.jdbc.JDBCDataSource
import org.postgresql.ds.PGSimpleDataSource

import scala.jdk.CollectionConverters._
import scala.util.Using

/** A fresh database (HSQLDB in memory, or a new PostgreSQL database) reached through a JdbcDataStore. */
class SyncDatabase(val dbms: String) extends AutoCloseable {
  /**
   * A random 12-character hex suffix gives each instance its own database. The sync prefix makes
   * the name start with a letter, so it can be used unquoted in CREATE and DROP DATABASE.
   */
  private val name = "sync" + UUID.randomUUID().toString.replace("-", "").take(12)
  /**
   * Creating and dropping go through the postgres maintenance database, because PostgreSQL cannot
   * drop the database a session is connected to.
   */
  private val pgAdminUrl = "jdbc:postgresql://127.0.0.1:5432/postgres"
  private val url = if (dbms == "hsqldb") s"jdbc:hsqldb:mem:$name" else s"jdbc:postgresql://127.0.0.1:5432/$name"
  // Runs in the constructor before reopen, so the database exists before the first pool connects
  // to it.
  if (dbms == "postgresql") Using.resource(DriverManager.getConnection(pgAdminUrl, "dravivo", "dravivo"))(_.createStatement().execute(s"CREATE DATABASE $name"))

  /**
   * Builds a dynamic proxy of the interface. Any method returning a primitive boolean gets false,
   * so checks such as whether a log level is on come out false; every other method gets answer(m).
   */
  private def proxy[T](cls: Class[T], answer: Method => AnyRef): T =
    cls.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](cls), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        if (m.getReturnType == classOf[Boolean]) java.lang.Boolean.FALSE else answer(m)
    }))
  /**
   * The log answers every non-boolean method with null.
   */
  val log: ILogNode = proxy(classOf[ILogNode], _ => null)
  /**
   * The log manager hands out the same silent log for every non-boolean method.
   */
  val logManager: ILogManager = proxy(classOf[ILogManager], _ => log)
  /**
   * The core gives the silent log for getLogger and null for every other non-boolean method.
   */
  private val core: ICore = proxy(classOf[ICore], m => if (m.getName == "getLogger") log else null)

  /**
   * The URL and credentials here must match those that createDataSource sets.
   */
  private val configuration = new DatabaseConfiguration {
    def dbmsType = Some(if (dbms == "hsqldb") DbmsType.HSQLDB else DbmsType.POSTGRESQL)
    def jdbcUrl = Some(url)
    def host = None
    def databaseName = Some(name)
    def useSsl = false
    def oracleServiceName = None
    def userName = Some(if (dbms == "hsqldb") "SA" else "dravivo")
    def password = Some(if (dbms == "hsqldb") "pw" else "dravivo")
    def useIntegratedSecurity = false
    def builtInDatabasePath = new File("target")
    def connectionPoolingMaxWait = 10000L
    def connectionPoolingMaxActive = 10
    def connectionPoolingMaxIdle = 10
    def connectionPoolingMinIdle = 0
    def connectionPoolingTimeBetweenEvictionRunsMillis = -1L
    def connectionPoolingSoftMinEvictableIdleTimeMillis = 60000L
    def connectionPoolingNumTestsPerEvictionRun = 3
  }

  /**
   * Picks the mapper and renderers by dbms. Each Configurator holds one mapper, shared by its DML
   * renderer.
   */
  private class Configurator(c: DatabaseConfiguration) extends JdbcDataStoreConfigurator(c, log) {
    private val mapper: Mapper = if (dbms == "hsqldb") new HsqldbMapper else new PostgreSqlMapper
    private val dmlRenderer: IOqlRenderer = if (dbms == "hsqldb") new HsqldbRenderer(mapper) else new PostgreSqlRenderer(mapper)
    def getMapper: Mapper = mapper
    def getDmlRenderer: IOqlRenderer = dmlRenderer
    def getDdlRenderer(store: JdbcDataStore): DdlRenderer =
      if (dbms == "hsqldb") new HsqldbDdlRenderer(store) else new PostgreSqlDdlRenderer(store)
    protected def createDataSource(): DataSource =
      if (dbms == "hsqldb") {
        // HSQLDB reads the allowed function classes once, when its first database starts: as the program does
        System.setProperty("hsqldb.method_class_names", classOf[DateTimeLocalizationConverter].getName + ".*")
        val d = new JDBCDataSource; d.setUrl(url); d.setUser("SA"); d.setPassword("pw"); d
      }
      else { val d = new PGSimpleDataSource; d.setUrl(url); d.setUser("dravivo"); d.setPassword("dravivo"); d }
    protected def createAdminDataSource(): DataSource = null
    def createDatabase(): Unit = ()
    def getSchemaPattern: String = null
    def queryPlan(connection: Connection, query: QueryStringBuilder, logger: ILogNode): String = ""
  }

  private var connectionManager: ConnectionManager = _
  var store: JdbcDataStore = _
  // Must run after log, core and configuration are initialised, because reopen reads them;
  // earlier, it would see null.
  reopen()

  /** A new store with a new mapper, as after a restart. */
  private def reopen(): Unit = {
    // Shuts the previous configurator and manager before replacing them, so pools from earlier
    // runs do not stay open.
    if (connectionManager != null) shutdownStore()
    connectionManager = new ConnectionManager(c => new Configurator(c), configuration, 10000, log)
    store = new JdbcDataStore(core, null, connectionManager, null, null, null, null)
  }

  private def shutdownStore(): Unit = {
    connectionManager.getConfigurator.shutdown()
    connectionManager.shutdown()
  }

  /** Analyses and runs the commands until the database is ready; returns the commands of the last analysis. */
  def sync(model: Boolean => MappingModel, mode: UniquenessSyncMode = UniquenessSyncMode.ENFORCE_UNIQUENESS): Seq[SQLCommand] = {
    // A new store and mapper keep mapping state from earlier runs out of this analysis, as after a
    // restart.
    reopen()
    // The domain model lists each entity's GUID and name, taken from the model built with unique
    // constraints.
    val domainModel = new Model(model(true).getEntities.asScala.toSeq.map(e => Model.ModelEntityType(e.guid, e.entityName)), Nil)
    val information = new ModelSynchronizationUpdater(store, logManager, domainModel, mode)
      .analyzeAndRender(uniques => model(uniques), false)
    val commands = information.getDDLCommands.asScala.toSeq
    // Runs the commands in order, each on its own connection.
    commands.foreach(execute)
    // When the analysis is not yet ready, it recurses: reopen, analyse again and run the new
    // commands. Only the last analysis's commands are returned.
    if (information.isReady) commands else sync(model, mode)
  }

  /** Analyses and executes through a SynchronizationManager, after a restart, as the bus does; the number of commands of each analysis. */
  def synchronize(model: Model): Seq[Int] = {
    reopen()
    val manager = new SynchronizationManager(store, model, logManager, null, null, null, null)
    // Analyses repeatedly, executes each non-empty result, and stops at the first analysis with no
    // commands. For example, List(5, 2) means two rounds ran commands and the third found none.
    Iterator.continually(manager.analyze()).map { information =>
      if (!information.getDDLCommands.isEmpty) manager.execute(information)
      information.getDDLCommands.size
    }.takeWhile(_ > 0).toList
  }

  def execute(command: SQLCommand): Unit = Using.resource(store.getConnection) { connection =>
    Using.resource(connection.prepareStatement(command.getValue)) { statement =>
      // JDBC parameter indexes start at 1, so the i-th command parameter goes to index i + 1.
      command.getParameters.zipWithIndex.foreach { case (p, i) => statement.setObject(i + 1, p) }
      statement.execute()
    }
  }

  def update(sql: String): Unit = Using.resource(store.getConnection)(_.createStatement().execute(sql))

  def query(sql: String): Seq[Seq[Any]] = Using.resource(store.getConnection) { connection =>
    Using.resource(connection.createStatement().executeQuery(sql)) { rs =>
      // toList reads every row before Using closes the result set. Each row is the getObject
      // values of columns 1 to the column count.
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to r.getMetaData.getColumnCount).map(r.getObject)).toList
    }
  }

  /**
   * HSQLDB reads a sequence with VALUES NEXT VALUE FOR, and PostgreSQL with nextval. The name is
   * quoted inside the string so its case is kept. The value goes through toString because the
   * drivers return different numeric types.
   */
  def nextValue(sequence: String): Long = query(
    if (dbms == "hsqldb") s"""VALUES NEXT VALUE FOR "$sequence"""" else s"""SELECT nextval('"$sequence"')""").head.head.toString.toLong

  def columns(table: String): Set[String] = Using.resource(store.getConnection) { connection =>
    // The table name is passed as given, so it must match the stored lower-case name. A missing
    // table gives an empty set, which changedModelMovesSchemaAndData relies on.
    Using.resource(connection.getMetaData.getColumns(null, null, table, null)) { rs =>
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString("COLUMN_NAME")).toSet
    }
  }

  def indexes(table: String): Set[String] = Using.resource(store.getConnection) { connection =>
    Using.resource(connection.getMetaData.getIndexInfo(null, null, table, false, false)) { rs =>
      // getIndexInfo can return statistics rows whose INDEX_NAME is null, so those are dropped.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString("INDEX_NAME")).filter(_ != null).toSet
    }
  }

  def close(): Unit = {
    // SHUTDOWN ends the in-memory HSQLDB database. It runs before the store shuts down, because
    // update needs a connection from the store.
    if (dbms == "hsqldb") update("SHUTDOWN")
    shutdownStore()
    // The drop comes after the pool is shut down, so no connection still holds the database open.
    if (dbms == "postgresql") Using.resource(DriverManager.getConnection(pgAdminUrl, "dravivo", "dravivo"))(_.createStatement().execute(s"DROP DATABASE $name"))
  }
}
