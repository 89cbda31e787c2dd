package com.dravivo.container.deployment

import java.net.URL
import java.nio.file.{Files, Path, Paths}

import cats.implicits._
import com.dravivo.container.config.ProjectConfig
import com.dravivo.container.deployment.Dsl.{DeploymentModel, Roots, UName}
import com.dravivo.container.deployment.internal.Interpreters._
import com.dravivo.container.logging.Logging

import scala.collection.mutable
import scala.sys.process._

private[container] object Runners extends Logging {

  /**
    *  Runs the DeploymentModel program and generates a dot file.
    *
    * @param program The DeploymentModel program
    * @return Either a Throwable or the file that was created
    */
  def runDotGenerator(program: DeploymentModel[Unit]): Either[Throwable, Path] = {
    import com.dravivo.container.util.PathSupport._

    val result = for {
      // Only checks that dot can be launched; if exec throws, the Left skips diagram generation,
      // and the exit code of --help is ignored.
      _ <- Either.catchNonFatal(Runtime.getRuntime.exec("dot --help").waitFor)
      result <- Either.catchNonFatal {
        // The Dot interpreter collects the graph lines as state, starting from an empty list; ._1
        // keeps that final state.
        val instructions = program
          .foldMap(Dot)
          .run(List.empty)
          .value
          ._1

        val fileTxt = instructions.mkString("digraph MxDeploymentModel {\n", "\n", "\n}")

        logger.verbose("Dot representation:")
        logger.verbose("-" * 40)
        logger.verbose(fileTxt)
        logger.verbose("-" * 40)

        val dotFile = "containerdiagram.dot"
        // The name's first dot-separated part plus ".png", so "containerdiagram.dot" gives
        // "containerdiagram.png".
        val pngFile = s"${dotFile.split('.').head}.png"
        val pngPath = getPath(dotFile)

        pngPath := fileTxt
        // Both file names are relative, so dot reads and writes in the working directory.
        val result = s"dot -Tpng $dotFile -o $pngFile".!
        // A nonzero dot exit throws here and is caught into the Left.
        require(result == 0)
        getPath(pngFile).toRealPath()
      }
    } yield result

    result.leftMap(
      t => new Exception(s"Diagram not generated. Dot not available or error occurred. ${t.getMessage}", t)
    )
  }

  /**
    * Runs the DeploymentModel program and generates component info.
    *
    * @param program The DeploymentModel program
    * @return Either a Throwable or the file that was created
    */
  def runComponentInfoWriter(program: DeploymentModel[Unit]): Either[Throwable, Path] = {

    import com.dravivo.container.util.PathSupport._
    val path = getPath("component_infos.txt")
    path := runComponentInfoText(program)
    println(s"Component information written to ${path.toRealPath()}")
    path.asRight
  }

  def runComponentInfoText(program: DeploymentModel[Unit]): String = {

    // Each level indents by four spaces, so level 2 prefixes eight.
    def printWithIndent(level: Int, s: String): mutable.ArrayBuffer[String] => Unit = {
      val indent = " " * 4 * level
      buffer => buffer += indent + s
    }

    def write(componentKey: String,
              componentDependencies: Dependencies,
              indentLevel: Int)(implicit buffer: mutable.ArrayBuffer[String],
                                components: Map[String, Dependencies]): Unit = {

      printWithIndent(indentLevel, s"component=${componentKey}")(buffer)

      componentDependencies.jars.foreach { jar =>
        printWithIndent(indentLevel + 1, s"jar url=${jar}")(buffer)
      }

      componentDependencies.isDependencyOf.foreach { k =>
        // Keys with no entry in the full component map are skipped silently.
        components.get(k).foreach(d => write(k, d, indentLevel + 1))
      }
    }

    def toText(componentInfo: Map[String, Dependencies])(implicit components: Map[String, Dependencies]) = {
      implicit val buffer: mutable.ArrayBuffer[String] = mutable.ArrayBuffer[String]()
      componentInfo.foreach(c => write(c._1, c._2, 0))
      buffer
    }

    val components = program.foldMap(ComponentInfo).run(Map.empty).value._1
    // keep only the components that no other component lists as a dependency
    val topLevelOnly = components.filterNot(c => components.values.exists(_.isDependencyOf.contains(c._1)))
    // The full map is passed so nested lookups can reach components dropped from the top level.
    toText(topLevelOnly)(components).mkString("\n")
  }

  /**
    * Runs the DeploymentModel program for the project's compile classpath and writes the Gradle files
    * for it into the project directory. The top-level build file is only written where the project has
    * none yet.
    *
    * @param program The DeploymentModel program
    * @return Either a Throwable or the project properties, project build and top-level build files
    */
  def runGradleGenerator(program: DeploymentModel[Unit])(config: ProjectConfig): Either[Throwable, (Path, Path, Option[Path])] =
    Either.catchNonFatal {
      import com.dravivo.container.util.PathSupport._

      val classpath = program.foldMap(ProjectClasspath).run(Array.empty).value._1
      val jars      = classpath.map(url => Paths.get(url.toURI).fixSlashes)
      logger.verbose(s"Project classpath: ${jars.mkString(", ")}")

      val projectProperties = config.projectDir.resolve("gradle.properties")
      projectProperties := s"mxInstallPath=${config.installationDir.fixSlashes}\nmxProjectDir=${config.projectDir.fixSlashes}\n"

      val gradleProject = config.projectDir.resolve("deployment.gradle")
      gradleProject := jars
        .map(jar => s"    compileOnly files('$jar')")
        .mkString("apply plugin: 'java'\n\ndependencies {\n", "\n", "\n}\n")

      val gradleBuild = config.projectDir.resolve("build.gradle")
      val written = if (Files.exists(gradleBuild)) None else {
        gradleBuild := "apply from: 'deployment.gradle'\n"
        Some(gradleBuild)
      }
      (projectProperties, gradleProject, written)
    }

  case class Loader(urls: Array[URL], classLoader: ClassLoader, scanComponents: Boolean)

  def runClassloadersHierarchyBuilder(
    program: DeploymentModel[Unit]
  ): Either[Throwable, (ClassLoader, Map[UName, Loader])] = {
    val nameToLoader = program
      .foldMap(ClassLoaders)
      .run(Map.empty)
      .value
      ._1

    // Whichever of AppRoot or HeadlessRoot is found first is used; with neither, the result is a
    // Left.
    val optionAppRoot = nameToLoader
      .find { case (name, _) => name == Roots.AppRoot.name || name == Roots.HeadlessRoot.name }
      .map { case (_, loader) => loader.classLoader }

    val maybeAppRoot = Either.fromOption(
      optionAppRoot,
      new IllegalStateException("App root classloader not found.")
    )

    maybeAppRoot.map(appRootClassloader => appRootClassloader -> nameToLoader)
  }
}
