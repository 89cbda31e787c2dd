package com.dravivo.filedocumentprocessor.internal

import java.nio.file.Files
import java.util.UUID

import com.dravivo.basis.component.{InternalCore, RuntimeWithBus}
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * The runtime started in-process with its connection bus on a project with only the System module,
 * its temp and file store directories in the project.
 */
class FileRuntime {
  private val project = Files.createTempDirectory("project")
  val files = project.resolve("files")
  private val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start("""{"Security": {"SecurityLevel": "CHECKNOTHING"}}""",
    Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:files-${UUID.randomUUID()}",
      "TempPath" -> Files.createDirectories(project.resolve("tmp")).toString, "UploadedFilesPath" -> files.toString), project))
  private val configuration = runtime.getConfiguration
  val core: InternalCore = runtime.getMainComponent.core()
  val sudo: IContext = core.createSystemContext()
  val processor = new FileDocumentProcessorImpl(core, configuration, new StorageService(configuration.getUploadedFilesPath), configuration)
}
