package com.dravivo.container.deployment.internal

import java.io.File
import java.nio.file.Files

import scala.annotation.tailrec
import scala.collection.mutable

/**
  * A ClassLoader that copies native libraries into [[NativeCopyConfig#tempDirectory]] before they are loaded.
  *
  * Libraries listed in [[NativeCopyConfig#explicitLibraries]] take precedence. All libraries not specified there
  * are searched in [[NativeCopyConfig#searchPaths]].
  *
  * Note: The copied files are kept for the lifetime of the JVM and are deleted when it exits.
  *
  */
trait NativeCopyClassLoader extends ClassLoader {

  protected val config: NativeCopyConfig

  private[this] val mapped = new mutable.HashMap[String, String]()

  override protected def findLibrary(name: String): String = {
    synchronized {
      // Caches each name's result, so a library is copied at most once per loader. A second copy
      // would fail because the target file would already exist.
      mapped.getOrElseUpdate(name, findLibrary0(name))
    }
  }

  /**
   * Returns null when nothing matches, which lets the JVM fall back to its default library lookup.
   */
  private[this] def findLibrary0(name: String): String = {
    // Maps the platform-specific file name, e.g. "foo" becomes "libfoo.so" on Linux or "foo.dll"
    // on Windows.
    val mappedName = System.mapLibraryName(name)
    config
      .explicitLibraries
      .find(f => f.getName == mappedName)
      .orElse(findFirstMatching(config.searchPaths, mappedName))
      .map(copy)
      .orNull
  }

  @tailrec
  private def findFirstMatching(searchPaths: Seq[File], mappedName: String): Option[File] = {
    searchPaths.headOption match {
      case Some(base) =>
        val f = new File(base, mappedName)
        if (f.isFile) Some(f) // found a match
        else findFirstMatching(searchPaths.drop(1), mappedName) // keep looking
      case None =>
        None // end of search paths
    }
  }

  private[this] def copy(f: File) = {
    // The copy keeps the source file name. Files.copy without options throws if tempDirectory
    // already holds that name.
    val target = new File(config.tempDirectory, f.getName)
    target.deleteOnExit()
    val targetPath = Files.copy(f.toPath, target.toPath)
    targetPath.toAbsolutePath.toString
  }

}

final case class NativeCopyConfig(tempDirectory: File,
                                  explicitLibraries: Seq[File],
                                  searchPaths: Seq[File])

object NativeCopyConfig {

  /**
   * java.library.path is read once per JVM; later changes to it are ignored.
   */
  private lazy val searchPaths: Seq[File] = Option(System.getProperty("java.library.path"))
    .map(_.split(File.pathSeparator).map(new File(_)).toSeq)
    .getOrElse(Seq.empty)

  def apply(tempDirectory: File): NativeCopyConfig = {
    assert(tempDirectory.isDirectory,
           s"${tempDirectory.toPath.toAbsolutePath} is not a directory.")

    new NativeCopyConfig(tempDirectory, Seq.empty, NativeCopyConfig.searchPaths)
  }

}
