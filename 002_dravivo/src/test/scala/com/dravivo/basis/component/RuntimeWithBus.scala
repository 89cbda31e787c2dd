/*
 * Wires and starts an in-process runtime for tests. start writes the model into a project
 * directory and the settings into a properties file, then activates a configuration registry from
 * that file. It builds the database, data storage and query handler configurations and hands them
 * to the minibus and the bus. Last it gives the runtime its model store, configuration and scheme
 * factory and starts it. The two licence helpers give the bus a no-op licence check, either from
 * the first initialize (licensedBus) or after a start (licensed).
 */
package com.dravivo.basis.component

import java.nio.file.{Files, Path}

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.connectionbus.{DatabaseProfiler, TokenResolverCreator}
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionMinibus}
import com.dravivo.connectionbus.configuration._
import com.dravivo.core.internal.ICore
import com.dravivo.logging.{ILogNode, LogManager}
import com.dravivo.modelstorage.ProjectModelStore
import org.osgi.service.event.{Event, EventAdmin}

/**
 * The runtime started in-process on a project model, with a connection bus on the given settings;
 * prepare sees the runtime just before it starts.
 */
object RuntimeWithBus {
  /**
   * project defaults to a new temporary directory, so a caller reusing a database across starts
   * must pass the same one; bus lets a caller supply a subclass such as licensedBus.
   */
  def start(model: String, settings: Map[String, String], project: Path = Files.createTempDirectory("project"),
            prepare: MxRuntime => Unit = _ => (), bus: ConnectionBusImpl = new ConnectionBusImpl): MxRuntime = {
    Files.createDirectories(project.resolve("model"))
    Files.writeString(project.resolve("model/model.json"), model)
    val settingsFile = Files.createTempFile("settings", ".properties")
    // Each setting becomes one key=value line, written as it is with no properties escaping.
    Files.writeString(settingsFile, settings.map { case (k, v) => s"$k=$v" }.mkString("\n"))
    // Events posted or sent during configuration and start are dropped.
    val eventAdmin = new EventAdmin {
      override def postEvent(event: Event): Unit = ()
      override def sendEvent(event: Event): Unit = ()
    }
    val logManager = new LogManager
    val registry = new ConfigurationRegistry
    registry.setEventAdmin(eventAdmin)
    // The settings path is a system property only while activate runs; clearing it in finally
    // keeps it from reaching later starts in the same JVM.
    System.setProperty(ConfigurationRegistry.PropertiesPathVariable, settingsFile.toString)
    try registry.activate() finally System.clearProperty(ConfigurationRegistry.PropertiesPathVariable)
    // Each configuration service gets the shared log manager and registry before its init runs.
    def configured[T <: ConfigurationService](service: T): T = {
      service.setLogManager(logManager)
      service.setConfigurationRegistry(registry)
      service.init()
      service
    }
    val (main, source, dataStorage, queryHandler) = (configured(new MainDatabaseConfiguration), configured(new SourceDatabaseConfiguration),
      configured(new DataStorageConfiguration), configured(new QueryHandlerConfiguration))
    // The minibus gets only the main database and data storage configurations; the source database
    // and query handler configurations go to the bus alone.
    val minibus = new ConnectionMinibus
    minibus.setLogManager(logManager)
    minibus.setMainDatabaseConfiguration(main)
    minibus.setDataStorageConfiguration(dataStorage)
    bus.setLogManager(logManager)
    bus.setMainDatabaseConfiguration(main)
    bus.setSourceDatabaseConfiguration(source)
    bus.setDataStorageConfiguration(dataStorage)
    bus.setQueryHandlerConfiguration(queryHandler)
    bus.setConnectionMinibus(minibus)

    val runtime = new MxRuntime
    runtime.setEventAdmin(eventAdmin)
    val (store, configuration) = (new ProjectModelStore, new Configuration)
    configuration.setConfigurationRegistry(registry)
    runtime.setLogManager(logManager)
    runtime.setProjectModelStore(store)
    runtime.setConfiguration(configuration)
    // The scheme factory shares the model store and configuration that the runtime itself is
    // given.
    runtime.setSchemeFactory(new SchemeFactory(new MetaPrimitiveRegistry, store, logManager, configuration))
    runtime.setConnectionBus(bus)
    // prepare sees the fully wired runtime before start, so a caller can keep a reference even
    // when start throws.
    prepare(runtime)
    // As with the registry, the project path is a system property only for the duration of start.
    System.setProperty(MxRuntime.PROJECT_PATH_VARIABLE, project.toString)
    try runtime.start() finally System.clearProperty(MxRuntime.PROJECT_PATH_VARIABLE)
    runtime
  }

  /** A bus that runs the test's own licence check from the runtime's start on, in place of the one the runtime hands it. */
  def licensedBus(): ConnectionBusImpl = new ConnectionBusImpl {
    // Drops the licence check it is passed and gives the parent a no-op one, so no other check
    // runs from the first initialize on.
    override def initialize(core: ICore, config: ConnectionBusConfig, licenseCheck: scala.Function0[scala.runtime.BoxedUnit],
                            tokens: TokenResolverCreator, profiler: DatabaseProfiler): DatabaseSynchronizationInformation =
      super.initialize(core, config, () => scala.runtime.BoxedUnit.UNIT, tokens, profiler)
  }

  /** Hands the started runtime's bus a licence check of the test's own (DESIGN.md: tests begin behind the check). */
  def licensed(runtime: MxRuntime): MxRuntime = {
    val bus = runtime.getConnectionBus
    // Runs initialize again on the started bus, with its own config and token resolver, a no-op
    // licence check and a null profiler. It needs a started runtime, because the main component
    // and the bus's config are read from it.
    bus.initialize(runtime.getMainComponent.core(), bus.getConfig, () => scala.runtime.BoxedUnit.UNIT, bus.getTokenResolverCreator, null)
    runtime
  }
}
