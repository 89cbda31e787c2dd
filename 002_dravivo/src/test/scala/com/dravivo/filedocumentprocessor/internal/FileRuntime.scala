package com.dravivo.filedocumentprocessor.internal

import java.nio.file.Files

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.basis.session.MemoryComponent
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.LogManager
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.IContext
import org.osgi.service.event.{Event, EventAdmin}

/**
 * The runtime started in-process on a project with only the System module, its temp and file store
 * directories in the project. Its core keeps committed objects in memory (MemoryCore), as the
 * connection bus is not in the build yet.
 */
class FileRuntime {
  private val noEvents = new EventAdmin {
    override def postEvent(event: Event): Unit = ()
    override def sendEvent(event: Event): Unit = ()
  }
  private val project = Files.createTempDirectory("project")
  val files = project.resolve("files")
  Files.writeString(project.resolve("settings.properties"),
    s"TempPath=${Files.createDirectories(project.resolve("tmp"))}\nUploadedFilesPath=$files\n")
  Files.createDirectories(project.resolve("model"))
  Files.writeString(project.resolve(ProjectModelStore.MODEL_FILE), """{"Security": {"SecurityLevel": "CHECKNOTHING"}}""")

  private val runtime = new MxRuntime
  private val (logManager, store, configuration, registry) = (new LogManager, new ProjectModelStore, new Configuration, new ConfigurationRegistry)
  registry.setEventAdmin(noEvents)
  System.setProperty(ConfigurationRegistry.PropertiesPathVariable, project.resolve("settings.properties").toString)
  try registry.activate() finally System.clearProperty(ConfigurationRegistry.PropertiesPathVariable)
  configuration.setConfigurationRegistry(registry)
  private val schemeFactory = new SchemeFactory(new MetaPrimitiveRegistry, store, logManager, configuration)
  runtime.setEventAdmin(noEvents)
  runtime.setLogManager(logManager)
  runtime.setProjectModelStore(store)
  runtime.setConfiguration(configuration)
  runtime.setSchemeFactory(schemeFactory)
  System.setProperty(MxRuntime.PROJECT_PATH_VARIABLE, project.toString)
  try runtime.start() finally System.clearProperty(MxRuntime.PROJECT_PATH_VARIABLE)

  private val component = new MemoryComponent(runtime, schemeFactory, project)
  component.schemeManager().initialize()
  val core: InternalCore = component.core()
  val sudo: IContext = core.createSystemContext()
  val processor = new FileDocumentProcessorImpl(core, configuration, new StorageService(configuration.getUploadedFilesPath), configuration)
}
