/*
 * Starts the configuration, logging and connection-bus configuration components in a real
 * component container, from a settings file written to a temp directory. It then reads their
 * settings back through reflection. The private start method copies only those components'
 * descriptions and builds a class loader over the build output. It then runs registration, wiring
 * and event sending in order, and the first Left ends the chain. One test checks values taken from
 * the file and defaults for absent keys. The other checks that a malformed number fails the start
 * and logs an error.
 */
package com.dravivo.container.deployment

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.net.URLClassLoader
import java.nio.file.{Files, Path, Paths}

import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.container.componentregistry.{ComponentInstance, ComponentRegistry}
import com.dravivo.container.config.HeadlessConfig
import com.dravivo.container.eventing.Eventing
import com.dravivo.container.wiring.Wiring
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import org.osgi.service.event.EventAdmin

import scala.jdk.CollectionConverters._

/**
 * Starts the log manager, the settings registry and the four connection-bus configuration
 * components in the container, as the launcher does, on a settings file named by
 * MX_PROPERTIES_PATH.
 */
class SettingsTest {
  /**
   * The directory the configuration classes were loaded from, that is, the build output; its
   * OSGI-INF descriptions are copied from here.
   */
  private val classes = Paths.get(classOf[ConfigurationRegistry].getProtectionDomain.getCodeSource.getLocation.toURI)

  /**
   * Both system properties are global to the JVM, so they are cleared after each test, or the next
   * start would read a stale settings path.
   */
  @AfterEach
  def clearProperties(): Unit = {
    System.clearProperty("MX_PROPERTIES_PATH")
    System.clearProperty("DataStorage.FailOnQueryDifference")
  }

  /**
   * Returns Right with the wired instances, or Left with the first failure among registration,
   * wiring and event sending.
   */
  private def start(settings: String): Either[Throwable, List[ComponentInstance]] = {
    val dir = Files.createTempDirectory("settings")
    System.setProperty("MX_PROPERTIES_PATH", Files.writeString(dir.resolve("settings.properties"), settings).toString)
    // Only these components' descriptions are scanned; the classes come from the build output.
    val osgiInf = Files.createDirectories(dir.resolve("components/OSGI-INF"))
    Files.list(classes.resolve("OSGI-INF")).iterator.asScala
      .filter(p => Seq("com.dravivo.configuration.", "com.dravivo.logging.", "com.dravivo.connectionbus.configuration.")
        .exists(p.getFileName.toString.startsWith))
      .foreach(p => Files.copy(p, osgiInf.resolve(p.getFileName)))
    def location(c: Class[_]) = c.getProtectionDomain.getCodeSource.getLocation
    // The container takes a class only when the scanned loader defines it itself.
    val loader = new URLClassLoader(Array(classes.toUri.toURL, location(classOf[Option[_]]), location(classOf[EventAdmin])),
      ClassLoader.getPlatformClassLoader)
    for {
      registered <- ComponentRegistry.run(Model.headless(HeadlessConfig(Seq(dir.resolve("components").toUri.toURL), loader)))
      instances <- Wiring.wireRuntime(registered._1, registered._2)
      _ <- Eventing.startSendingEvents(registered._1, instances)
    } yield instances
  }

  /**
   * Finds the instance by simple class name and calls the named no-argument getter reflectively.
   * The value is rendered with String.valueOf, so Options print as Some(...) or None. An absent
   * component makes get throw NoSuchElementException.
   */
  private def answers(instances: List[ComponentInstance], component: String)(setting: String): String = {
    val instance = instances.find(_.instance.getClass.getSimpleName == component).get.instance
    String.valueOf(instance.getClass.getMethod(setting).invoke(instance))
  }

  @Test
  def componentsAnswerTheSettingsFileAndDefaults(): Unit = {
    // This key is not in the settings file; the query handler's failOnQueryDifference is still
    // expected to read true.
    System.setProperty("DataStorage.FailOnQueryDifference", "true")
    val instances = start(
      """DatabaseType=PostgreSQL
        |DatabaseHost=localhost:5432
        |DatabaseName=app
        |DatabaseUserName=mx
        |DatabasePassword=secret
        |BuiltInDatabasePath=/var/app/db
        |ConnectionPoolingMaxActive=20
        |SourceDatabaseType=NoSuchDbms
        |DataStorage.JdbcLoginTimeout=3000
        |DataStorage.UseNewQueryHandler=true
        |""".stripMargin).fold(throw _, identity)

    val main = answers(instances, "MainDatabaseConfiguration") _
    assertEquals("Some(POSTGRESQL)", main("dbmsType"))
    assertEquals("None", main("jdbcUrl"))
    assertEquals("Some(localhost)", main("hostName"))
    // The host value localhost:5432 is split into hostName Some(localhost) and portNumber
    // Right(Some(5432)).
    assertEquals("Right(Some(5432))", main("portNumber"))
    assertEquals("Some(app)", main("databaseName"))
    assertEquals("Some(mx)", main("userName"))
    assertEquals("Some(secret)", main("password"))
    assertEquals(new File("/var/app/db").toString, main("builtInDatabasePath"))
    assertEquals("20", main("connectionPoolingMaxActive"))
    // Neither pooling key below is in the file, so 50 and 10000 are the defaults.
    assertEquals("50", main("connectionPoolingMaxIdle"))
    assertEquals("10000", main("connectionPoolingMaxWait"))

    val source = answers(instances, "SourceDatabaseConfiguration") _
    // An unknown type is held as an empty string.
    assertEquals("Some()", source("dbmsType"))
    // With no path set, the built-in database lies under the working directory, at data/database.
    assertEquals(new File(sys.props("user.dir"), "data/database").toString, source("builtInDatabasePath"))

    val dataStorage = answers(instances, "DataStorageConfiguration") _
    assertEquals("3000", dataStorage("jdbcLoginTimeout"))
    assertEquals("-1", dataStorage("logMinDurationQuery"))

    val queryHandler = answers(instances, "QueryHandlerConfiguration") _
    assertEquals("true", queryHandler("useNewQueryHandler"))
    assertEquals("true", queryHandler("failOnQueryDifference"))
    assertEquals("true", queryHandler("queryHandlerFallback"))
  }

  @Test
  def malformedNumberStopsTheStartAndIsLogged(): Unit = {
    // System.out is redirected to capture the log line and is restored in finally, even when start
    // throws.
    val console = new ByteArrayOutputStream()
    val out = System.out
    System.setOut(new PrintStream(console, true))
    val started = try start("DatabaseType=HSQLDB\nConnectionPoolingMaxIdle=fifty\n") finally System.setOut(out)

    // Follows getCause from the Left's throwable until null, so a NumberFormatException wrapped at
    // any depth is found.
    val causes = Iterator.iterate(started.swap.toOption.get)(_.getCause).takeWhile(_ != null).toList
    assertTrue(causes.exists(_.isInstanceOf[NumberFormatException]), causes.toString)
    assertTrue(console.toString.contains("ERROR Configuration: Setting 'ConnectionPoolingMaxIdle' has an invalid value"), console.toString)
  }
}
