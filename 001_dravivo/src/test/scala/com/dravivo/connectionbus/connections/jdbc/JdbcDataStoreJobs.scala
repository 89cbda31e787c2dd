/*
 * Runs the data store jobs against a real database set up by a subclass. open writes the settings
 * to a properties file and activates a ConfigurationRegistry from it. The registry feeds the main
 * and storage configurations that ConnectionMinibus uses to build a ConnectionManager, whose
 * configurator creates the database and runs its initial commands. One lazily created database and
 * JdbcDataStore are shared by the tests. Tables are made with plain SQL, rows are written through
 * store requests, and rows are read back with parsed OQL. close shuts the store down first, then
 * each opened manager, dropping its database.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.io.{ByteArrayInputStream, InputStream}
import java.lang.reflect.{InvocationHandler, Proxy}
import java.math.{BigDecimal, RoundingMode}
import java.nio.file.Files
import java.sql.{Connection, SQLException, Timestamp}
import java.time.Instant
import java.util.{Date, UUID}
import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import com.dravivo.basis.connectionbus.DatabaseProfiler
import com.dravivo.basis.connectionbus.requests.{ConnectionBusConfig, StoreType}
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.connectionbus.configuration.{DataStorageConfiguration, MainDatabaseConfiguration}
import com.dravivo.connectionbus.data.{FixedInputStream, InternalDataTable, InternalDataTableSchema}
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.retrieve.query.oql.{FromLocation, SelectQuery, SelectorLocation}
import com.dravivo.connectionbus.store.ObjectStoreRequest
import com.dravivo.connectionbus.util.DecimalRounder
import com.dravivo.connectionbus.{ConnectionBusCache, ConnectionMinibus}
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.{ExecutionContext, SessionContext, TransactionContext, TransactionIsolationLevel}
import com.dravivo.logging.LogManager
import com.dravivo.queryparser.{QueryParserImpl, SilentLogManager}
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.osgi.service.event.{Event, EventAdmin}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The four data store jobs, run on the database a subclass configures: settings are read from a
 * properties file as the program reads them, ConnectionMinibus picks the configurator and the
 * JdbcDataStore stores and retrieves through it. Tables are created with plain JDBC.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class JdbcDataStoreJobs {
  /** The settings of a database with this name. */
  protected def settings(databaseName: String): String

  /**
   * The SQL column type used for binary data in CREATE TABLE statements.
   */
  protected def binaryType: String

  /** What the initial database commands must have done on this DBMS. */
  protected def assertInitialized(connection: Connection): Unit

  /**
   * Called after a manager has shut down, for each database the tests opened.
   */
  protected def dropDatabase(manager: ConnectionManager, databaseName: String): Unit

  private val logManager = new LogManager
  /**
   * Only getLogger is answered, with a node of the shared log manager. Any other call on the core
   * throws UnsupportedOperationException.
   */
  private val core = Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](classOf[ICore]),
    ((_, method, args) => if (method.getName == "getLogger") logManager.getLogNode(args(0).asInstanceOf[String])
    else throw new UnsupportedOperationException(method.getName)): InvocationHandler).asInstanceOf[ICore]
  /**
   * The profiler records nothing and returns a null future.
   */
  private val profiler = new DatabaseProfiler {
    override def logEnterDatabase(context: IContext, query: String): java.util.concurrent.Future[_] = null
    override def logExitDatabase(context: IContext, call: java.util.concurrent.Future[_]): Unit = ()
  }
  /**
   * Half-even rounding is the expected result in the decimal check, and optimistic locking is what
   * makes stale updates fail.
   */
  private val config = ConnectionBusConfig(RoundingMode.HALF_EVEN, enableOptimisticLocking = true)
  /**
   * Each manager paired with its database name, so close can shut it down and drop the database.
   */
  private val opened = mutable.Buffer[(ConnectionManager, String)]()
  private val executor = new ScheduledThreadPoolExecutor(1)
  // With this policy a cancelled task leaves the queue at once, which keeps the scheduled-rollback
  // check down to live tasks.
  executor.setRemoveOnCancelPolicy(true)

  /**
   * "cbtest" followed by the first ten hex digits of a random UUID, so that runs do not share
   * databases.
   */
  private def newName() = "cbtest" + UUID.randomUUID().toString.replace("-", "").take(10)

  /**
   * Builds a bus as the program does, reading settings from a temporary properties file.
   */
  private def minibus(settingsText: String): (ConnectionMinibus, DataStorageConfiguration) = {
    val file = Files.writeString(Files.createTempFile("settings", ".properties"), settingsText)
    System.setProperty(ConfigurationRegistry.PropertiesPathVariable, file.toString)
    val registry = new ConfigurationRegistry
    registry.setEventAdmin(new EventAdmin {
      override def postEvent(event: Event): Unit = ()
      override def sendEvent(event: Event): Unit = ()
    })
    // The path property is cleared even when activation fails, so it does not leak into later
    // minibus calls.
    try registry.activate() finally System.clearProperty(ConfigurationRegistry.PropertiesPathVariable)
    val main = new MainDatabaseConfiguration
    val storage = new DataStorageConfiguration
    // Both configurations share the registry and log manager, and each needs init before the bus
    // uses it.
    for (c <- Seq(main, storage)) {
      c.setLogManager(logManager)
      c.setConfigurationRegistry(registry)
      c.init()
    }
    val bus = new ConnectionMinibus
    bus.setLogManager(logManager)
    bus.setMainDatabaseConfiguration(main)
    bus.setDataStorageConfiguration(storage)
    (bus, storage)
  }

  /** As the connection bus starts: creates the database when missing, then runs the initial commands. */
  private def open(databaseName: String, extraSettings: String = ""): ConnectionManager = {
    // Extra settings are appended after the subclass settings.
    val (bus, storage) = minibus(settings(databaseName) + extraSettings)
    val manager = bus.connectionManager()
    opened += manager -> databaseName
    // The database does not exist yet, so the first connection must fail, with the SQLState the
    // mapper names for a missing data store.
    val missing = assertThrows(classOf[SQLException], () => manager.getConnection())
    assertEquals(manager.getConfigurator.getMapper.dataStoreNotExistState().state, missing.getSQLState)
    manager.getConfigurator.createDatabase()
    val c = manager.getConnection()
    // The initial commands run in order on one connection, which is closed even if a command
    // fails.
    try for (command <- manager.getConfigurator.getInitialDatabaseCommands(storage).asScala) c.createStatement().execute(command.getValue)
    finally c.close()
    // Done once: nothing is left to run.
    assertTrue(manager.getConfigurator.getInitialDatabaseCommands(storage).isEmpty)
    // The manager is recorded in opened before any assertion, so close still shuts it down after a
    // failed check.
    manager
  }

  /**
   * Created on first use, so every test shares one database.
   */
  private lazy val manager = open(newName())
  private lazy val store = {
    val s = new JdbcDataStore(core, config, manager, new ConnectionBusCache, profiler, -1, executor)
    // postInitialize runs before the store is used.
    s.postInitialize()
    s
  }

  private def sql(statements: String*): Unit = {
    val c = store.getConnection()
    // All statements run on one connection taken from the store, in the order given.
    try statements.foreach(c.createStatement().execute(_)) finally c.close()
  }

  private def queryOne(query: String): Any = {
    val c = store.getConnection()
    try {
      val rs = c.createStatement().executeQuery(query)
      // Returns the first column of the first row, or null when the query returns no rows.
      if (rs.next()) rs.getObject(1) else null
    } finally c.close()
  }

  /**
   * Work outside any transaction, under session "test".
   */
  private val noTransaction = ExecutionContext(null, SessionContext("test"), None, None)

  private def inTransaction(id: UUID) =
    // The same session, joined to the transaction with this id at the default isolation level.
    ExecutionContext(null, SessionContext("test"), Some(TransactionContext(id, TransactionIsolationLevel.Default)), None)

  /** A store table of the given type; its columns keep their names in the database. */
  private def table(tableName: String, storeType: StoreType, columns: String*)(rows: Seq[Any]*): InternalDataTable = {
    val schema = new InternalDataTableSchema(tableName)
    // addColumn gets true for the first column only, and every table here puts id first.
    columns.zipWithIndex.foreach { case (column, i) => schema.addColumn(column, i == 0) }
    val result = new InternalDataTable(schema, storeType)
    for (values <- rows) {
      val row = result.createRow()
      // Values are set by position in the same order as the column names.
      values.zipWithIndex.foreach { case (v, i) => row.setValue(i, v) }
      result.addRow(row)
    }
    result
  }

  /**
   * All tables go into one request, whose store type is taken from the first table, so at least
   * one table is needed.
   */
  private def save(context: ExecutionContext, tables: InternalDataTable*): Unit = {
    val request = new ObjectStoreRequest(tables.head.getStoreType)
    request.setExecutionContext(context)
    store.store(request, tables.asJava)
  }

  /**
   * Only OQL is parsed, and parseOQLQuery uses neither the storage configuration nor the model, so
   * both can be null.
   */
  private val parser = new QueryParserImpl(null, null, SilentLogManager.logManager)

  /** Parses OQL, names the table in the database and types the columns, as the query mapper does. */
  private def retrieve(context: ExecutionContext, oql: String, tableName: String, types: PrimitiveType*): InternalDataTable = {
    val query: SelectQuery = parser.parseOQLQuery(oql)
    // The OQL entity name is replaced by the real table name, and each select column gets its type
    // by position.
    query.getFrom.getElements.get(0).asInstanceOf[FromLocation].setName(tableName)
    types.zipWithIndex.foreach { case (t, i) => query.getSelectColumns.get(i).asInstanceOf[SelectorLocation].setPrimitiveType(t) }
    store.retrieve(context, query, None)
  }

  @AfterAll
  def close(): Unit = {
    // The store shuts down before the managers it uses, and the executor stops last.
    store.shutdown()
    for ((m, name) <- opened) {
      m.shutdown()
      dropDatabase(m, name)
    }
    executor.shutdownNow()
  }

  @Test
  def connectsWithTheSettingsCreatingTheDatabase(): Unit = {
    // The pool is capped at two connections, with a 100 ms wait for a free one.
    val manager = open(newName(), "ConnectionPoolingMaxActive=2\nConnectionPoolingMaxWait=100\n")
    val (a, b) = (manager.getConnection(), manager.getConnection())
    try {
      // The pool holds two connections, as configured.
      assertThrows(classOf[SQLException], () => manager.getConnection())
      // Runs while both connections are still held, so the check uses an already open connection.
      assertInitialized(a)
    } finally {
      a.close()
      b.close()
    }
  }

  @Test
  def retrievesTypedValuesPagedAndSorted(): Unit = {
    // In the s-interpolator, $$ writes a single $, giving the table name sales$invoice.
    sql(s"""CREATE TABLE "sales$$invoice" ("id" BIGINT PRIMARY KEY, "name" VARCHAR(200), "total" DECIMAL(28,8),
           |"paid" BOOLEAN, "due" TIMESTAMP, "lines" INTEGER, "doc" $binaryType)""".stripMargin)
    val due = Instant.parse("2024-03-01T10:15:30Z")
    val rounder = new DecimalRounder(config.decimalRoundingMode)
    val bytes = "contents".getBytes
    // Lines are 3, 2 and 1 for ids 1, 2 and 3, and the totals are rounded before saving.
    save(noTransaction, table("sales$invoice", StoreType.CREATE, "id", "name", "total", "paid", "due", "lines", "doc")(
      Seq(1L, "a", rounder.round(new BigDecimal("1.5"), "total"), false, new Timestamp(due.toEpochMilli), 3, null),
      Seq(2L, "b", rounder.round(new BigDecimal("2.000000005"), "total"), true, new Timestamp(due.toEpochMilli), 2,
        new FixedInputStream(new ByteArrayInputStream(bytes), bytes.length)),
      Seq(3L, "c", null, null, null, 1, null)))
    // Dates are stored as UTC wall-clock time.
    assertEquals("2024-03-01 10:15:30", queryOne("""SELECT CAST("due" AS VARCHAR(40)) FROM "sales$invoice" WHERE "id" = 2""").toString.take(19))

    // Sorted by lines descending, the ids come out as 1, 2, 3. OFFSET 1 LIMIT 2 then keeps 2 and
    // 3.
    val result = retrieve(noTransaction, "SELECT i.id AS id, i.name AS name, i.total AS total, i.paid AS paid, i.due AS due " +
      "FROM Sales.Invoice AS i ORDER BY i.lines DESC LIMIT 2 OFFSET 1", "sales$invoice",
      PrimitiveType.Long, PrimitiveType.String, PrimitiveType.Decimal, PrimitiveType.Boolean, PrimitiveType.DateTime)
    // Each row's five values are read by column index.
    val rows = result.getRows.asScala.map(r => (0 until 5).map(r.getValue[Any](null, _)))
    // Sorted by lines descending, the first skipped; 2.000000005 rounded half-even.
    assertEquals(Seq(Seq(2L, "b", new BigDecimal("2.00000000"), true, Date.from(due)), Seq(3L, "c", null, null, null)), rows)

    // The binary value comes back as a stream, which is closed after reading.
    val binary = retrieve(noTransaction, "SELECT i.doc AS doc FROM Sales.Invoice AS i WHERE i.id = 2", "sales$invoice", PrimitiveType.Binary)
    val stream = binary.getRows.get(0).getValue[InputStream](null, "doc")
    try assertArrayEquals(bytes, stream.readAllBytes()) finally stream.close()
  }

  @Test
  def storesWithOptimisticLockingAndUniqueConstraints(): Unit = {
    // The constraint name comes from the mapper, so a violation can be traced back to table and
    // column in the message.
    val uniqueName = store.getMapper.getOrCreateUniqueConstraintName("sales$customer", List("name"))
    sql(s"""CREATE TABLE "sales$$customer" ("id" BIGINT PRIMARY KEY, "name" VARCHAR(200), "MxObjectVersion" BIGINT,
           |CONSTRAINT "$uniqueName" UNIQUE ("name"))""".stripMargin)
    val columns = Seq("id", "name", "MxObjectVersion")
    save(noTransaction, table("sales$customer", StoreType.CREATE, columns: _*)(Seq(1L, "Ann", 1L), Seq(2L, "Bob", 1L)))
    // The update carries the current version 1, and the stored version becomes 2.
    save(noTransaction, table("sales$customer", StoreType.UPDATE, columns: _*)(Seq(1L, "Ann B", 1L)))
    assertEquals(2L, queryOne("""SELECT "MxObjectVersion" FROM "sales$customer" WHERE "id" = 1""").asInstanceOf[Number].longValue)

    // Another update of version 1 is stale now.
    val stale = assertThrows(classOf[UserException],
      () => save(noTransaction, table("sales$customer", StoreType.UPDATE, columns: _*)(Seq(1L, "Ann C", 1L))))
    assertTrue(stale.getMessage.contains("changed or deleted by someone else"), stale.getMessage)
    val staleDelete = assertThrows(classOf[UserException],
      () => save(noTransaction, table("sales$customer", StoreType.DELETE, "id", "MxObjectVersion")(Seq(1L, 1L))))
    assertTrue(staleDelete.getMessage.contains("changed or deleted by someone else"), staleDelete.getMessage)

    val duplicate = assertThrows(classOf[UserException],
      () => save(noTransaction, table("sales$customer", StoreType.CREATE, columns: _*)(Seq(3L, "Bob", 1L))))
    assertEquals("Unique constraint violation: the value of name in table 'sales$customer' must be unique.", duplicate.getMessage)

    // A delete with the current version 2 succeeds, leaving only Bob.
    save(noTransaction, table("sales$customer", StoreType.DELETE, "id", "MxObjectVersion")(Seq(1L, 2L)))
    assertEquals("Bob", queryOne("""SELECT MIN("name") FROM "sales$customer""""))
    assertEquals(1L, queryOne("""SELECT COUNT(*) FROM "sales$customer"""").asInstanceOf[Number].longValue)
  }

  @Test
  def runsTransactionsWithSavepoints(): Unit = {
    sql("""CREATE TABLE "sales$purchase" ("id" BIGINT PRIMARY KEY, "name" VARCHAR(200))""")
    def insert(context: ExecutionContext, id: Long) =
      save(context, table("sales$purchase", StoreType.CREATE, "id", "name")(Seq(id, "o" + id)))
    def ids(context: ExecutionContext) =
      retrieve(context, "SELECT o.id AS id FROM Sales.Purchase AS o ORDER BY o.id", "sales$purchase", PrimitiveType.Long)
        .getRows.asScala.map(_.getValue[Any](null, 0)).toList

    val committed = store.startTransaction()
    insert(inTransaction(committed), 1)
    // The savepoint is set after row 1, so rolling back to it drops only row 2.
    val savepoint = store.addSavepoint(committed)
    insert(inTransaction(committed), 2)
    assertEquals(List(1L, 2L), ids(inTransaction(committed)))
    // Rows from the open transaction are not seen outside it.
    assertEquals(Nil, ids(noTransaction))
    store.rollbackSavepoint(committed, savepoint)
    store.commitTransaction(committed)
    assertEquals(List(1L), ids(noTransaction))

    val rolledBack = store.startTransaction()
    insert(inTransaction(rolledBack), 3)
    store.rollbackTransaction(rolledBack)
    assertFalse(store.isTransactionAlive(rolledBack))

    // A transaction left idle is rolled back after ten minutes; the test runs that task at once.
    val idle = store.startTransaction()
    insert(inTransaction(idle), 4)
    // Only the idle transaction's rollback is expected to be left in the queue.
    val task = executor.getQueue.asScala.toList match {
      case List(t: java.util.concurrent.RunnableScheduledFuture[_]) => t
      case other => throw new AssertionError(s"one scheduled rollback expected: $other")
    }
    // Adding 1000 ms makes up for the time already passed, so a delay of 599,990 ms counts as
    // 600,990 ms, which is 10 minutes.
    assertEquals(10L, TimeUnit.MILLISECONDS.toMinutes(task.getDelay(TimeUnit.MILLISECONDS) + 1000))
    // The task is taken off the queue so the executor cannot run it a second time, and is then run
    // on the test thread.
    executor.remove(task)
    task.run()
    assertFalse(store.isTransactionAlive(idle))
    // Row 4 is gone with the rolled-back transaction.
    assertEquals(List(1L), ids(noTransaction))
  }
}
