/*
 * Resolves names against the working or home directory and adds Path helpers. := writes text as
 * US-ASCII and prints failures instead of throwing. readContent joins UTF-8 lines with newlines,
 * and fixSlashes turns backslashes into forward slashes. / resolves through the implicit
 * ProjectConfig and throws IllegalArgumentException on a Left, while /? resolves directly.
 */
package com.dravivo.container.util

import java.nio.charset.Charset
import java.nio.file.{Files, Path, Paths}

import com.dravivo.container.config.ProjectConfig

object PathSupport {

  def getPath(path: String): Path = {
    val workingDir = Paths.get(System.getProperty("user.dir"))
    workingDir.resolve(path)
  }

  def getHomePath(path: String): Path = {
    val homeDir = Paths.get(System.getProperty("user.home"))
    homeDir.resolve(path)
  }

  implicit class PathOps(p: Path) {
    def :=(text: String): Unit =
      try {
        val writer =
          Files.newBufferedWriter(p, Charset.forName("US-ASCII"))
        try writer.write(text, 0, text.length)
        finally writer.close()
      } catch {
        case ex: Exception =>
          println(s"Failed writing to ${p.toAbsolutePath}: ${ex.getMessage}")
      }

    def fixSlashes: String = p.toString.replaceAll("\\\\", "/")

    def readContent: String = {
      val source = scala.io.Source.fromFile(p.toFile, "UTF-8")
      // Joining with "\n" drops a trailing newline at the end of the file.
      try source.getLines().mkString("\n")
      finally source.close()
    }

    def /(toResolve: String)(implicit config: ProjectConfig): Path = config.resolveRelative(p, toResolve) match {
      case Right(path) =>
        path
      case Left(msg)   =>
        throw new IllegalArgumentException(msg)
    }

    def /?(toResolve: String)(implicit config: ProjectConfig): Path = p.resolve(toResolve)
  }
}
