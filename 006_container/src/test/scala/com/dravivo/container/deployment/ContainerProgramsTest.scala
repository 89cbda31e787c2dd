/*
 * End-to-end checks that start the container's programs in separate JVMs over a fresh temporary
 * Installation. Each check inspects the program's merged output, its exit status and any files it
 * writes. Launcher runs stop once "Container started" appears, so a None status means the
 * container was still up. Some(1) means it exited with an error before that.
 */
package com.dravivo.container.deployment

import java.io.File
import java.nio.file.Files
import java.util.jar.{JarOutputStream, Manifest}
import javax.tools.ToolProvider

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ContainerProgramsTest {

  /**
   * Passed as until: Installation.run stops reading at the first line containing it and destroys
   * the process.
   */
  private val started = Some("Container started")

  @Test
  def startWiresActivatesAndDeliversEvents(): Unit = {
    val installation = new Installation("Client", "EnglishGreeter", "FirstPlugin", "SecondPlugin")
    val (status, output) = installation.run("Launcher", Seq(installation.projectDir.toString), until = started)
    // None shows the process was still running when the start message appeared.
    assertEquals(None, status, output)
    val lines = output.linesIterator.toList
    // This one line proves constructor, field, multiple and optional references. Both plugins are
    // bound and sorted, and the optional Unprovided stays absent.
    assertTrue(lines.contains("activated: Hello constructor, Hello field, plugins first,second, unprovided false"), output)
    // test/early is posted inside Client.activate, so it must be handled before the container's
    // own started event.
    assertTrue(lines.indexOf("event: test/early") < lines.indexOf("event: com/dravivo/events/container/started"), output)
    assertTrue(lines.contains("event: test/early"), output)
    // Four test components are installed, and the printed count matches them.
    assertTrue(lines.contains("Container started with 4 components."), output)
  }

  @Test
  def missingRequiredDependencyEndsTheStart(): Unit = {
    val installation = new Installation("NeedsUnprovided")
    val (status, output) = installation.run("Launcher", Seq(installation.projectDir.toString), until = started)
    // An unsatisfied mandatory reference makes Launcher exit with status 1 before printing the
    // start message.
    assertEquals(Some(1), status, output)
    assertTrue(output.contains("Missing dependency. The component 'com.dravivo.container.testcomponents.NeedsUnprovided'"), output)
  }

  @Test
  def dependencyCycleEndsTheStart(): Unit = {
    val installation = new Installation("CyclicChicken", "CyclicEgg")
    val (status, output) = installation.run("Launcher", Seq(installation.projectDir.toString), until = started)
    assertEquals(Some(1), status, output)
    assertTrue(output.contains("CyclicChicken") && output.contains("CyclicEgg"), output)
  }

  @Test
  def configErrorsEndTheProgram(): Unit = {
    val installation = new Installation()
    val project      = Seq(installation.projectDir.toString)
    // A null value removes the variable from the child's environment, overriding the
    // MX_INSTALL_PATH that run sets.
    val noInstall    = installation.run("Launcher", project, Map("MX_INSTALL_PATH" -> null))
    assertEquals(Some(1), noInstall._1)
    assertTrue(noInstall._2.contains("Missing environment variable: MX_INSTALL_PATH."), noInstall._2)
    val noArgument = installation.run("Launcher", Seq.empty)
    assertEquals(Some(1), noArgument._1)
    assertTrue(noArgument._2.contains("Missing program argument"), noArgument._2)
    val missingDir = installation.run("Diagram", Seq(installation.root.resolve("nowhere").toString))
    assertEquals(Some(1), missingDir._1)
    assertTrue(missingDir._2.contains("nowhere does not exist"), missingDir._2)
  }

  @Test
  def missingModelDirectoryEndsTheStart(): Unit = {
    val installation = new Installation()
    // Deleting the userlib directory leaves the project model layout incomplete.
    Files.delete(installation.projectDir.resolve("model/lib/userlib"))
    val (status, output) = installation.run("Launcher", Seq(installation.projectDir.toString), until = started)
    assertEquals(Some(1), status, output)
    assertTrue(output.contains("userlib does not exist"), output)
  }

  @Test
  def diagramWritesDotAndPng(): Unit = {
    val installation = new Installation()
    val (status, output) = installation.run("Diagram", Seq(installation.projectDir.toString))
    assertEquals(Some(0), status, output)
    // Diagram writes its files into its working directory, which run sets to workDir.
    val dot = new String(Files.readAllBytes(installation.workDir.resolve("containerdiagram.dot")))
    assertTrue(dot.startsWith("digraph MxDeploymentModel {") && dot.contains("platform_private -> platform_public;"), dot)
    assertTrue(Files.size(installation.workDir.resolve("containerdiagram.png")) > 0)
  }

  @Test
  def componentInfoListsLoadersWithTheirJars(): Unit = {
    val installation = new Installation()
    val (status, output) = installation.run("WriteComponentInfo", Seq(installation.projectDir.toString))
    assertEquals(Some(0), status, output)
    val info = new String(Files.readAllBytes(installation.workDir.resolve("component_infos.txt")))
    assertTrue(info.contains("component=app") && info.contains("org.osgi.osgi.cmpn-7.0.0.jar"), info)
  }

  @Test
  def gradleListsTheProjectClasspathThatAJavaActionCompilesAgainst(): Unit = {
    val installation = new Installation()
    val userlibJar   = installation.projectDir.resolve("model/lib/userlib/mylib.jar")
    // An empty jar in userlib must show up in the generated build's compile classpath.
    new JarOutputStream(Files.newOutputStream(userlibJar), new Manifest()).close()
    val (status, output) = installation.run("Gradle", Seq(installation.projectDir.toString), Map("MX_LOG_LEVEL" -> "info"))
    assertEquals(Some(0), status, output)
    assertTrue(output.contains("Gradle build file written to"), output)
    val build     = new String(Files.readAllBytes(installation.projectDir.resolve("deployment.gradle")))
    // Collects the quoted path of every compileOnly files('...') line. For example,
    // files('/x/mylib.jar') yields /x/mylib.jar.
    val classpath = "compileOnly files\\('(.*)'\\)".r.findAllMatchIn(build).map(_.group(1)).toList
    // The build lists resolved real paths, so the jar is compared by its real path.
    assertTrue(classpath.contains(userlibJar.toRealPath().toString), build)
    List("public-api", "logging-api", "m2ee-api", "json").foreach { api =>
      assertTrue(classpath.exists(_.contains(s"com.dravivo.$api-")), build)
    }
    val source = Files.writeString(Files.createDirectories(installation.root.resolve("src")).resolve("Upper.java"),
      "import com.dravivo.systemwideinterfaces.core.IContext; " +
        "public class Upper extends com.dravivo.core.actionmanagement.CoreAction<String> { private final String text; " +
        "public Upper(IContext c, String text) { super(c); this.text = text; } public String execute() { return text.toUpperCase(); } }")
    // Compiling a CoreAction subclass against only that classpath proves the classpath holds the
    // needed APIs. The null streams send javac messages to the standard ones, and 0 means success.
    val javac = ToolProvider.getSystemJavaCompiler.run(null, null, null,
      "-cp", classpath.mkString(File.pathSeparator), "-d", installation.root.resolve("classes").toString, source.toString)
    assertEquals(0, javac)
  }
}
