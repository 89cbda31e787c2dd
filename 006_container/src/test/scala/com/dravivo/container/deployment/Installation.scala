/*
 * Builds a throwaway installation under a new temporary directory. It holds selected bundle jars
 * copied from the install.dir system property, an empty project model layout and, optionally, a
 * jar of test components. run then starts a container program in a child JVM whose working
 * directory is workDir and whose MX_INSTALL_PATH points at root. It reads the program's merged
 * output line by line.
 */
package com.dravivo.container.deployment

import java.io.{BufferedReader, FileOutputStream, InputStreamReader}
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.TimeUnit
import java.util.jar.{Attributes, JarOutputStream, Manifest}
import java.util.zip.ZipEntry

import scala.jdk.CollectionConverters._

/**
 * An installation directory and a project directory for the container's programs, with the app-root
 * and platform-public API jars that `mvn package` laid out and a jar of the named test components.
 */
class Installation(components: String*) {
  val root: Path       = Files.createTempDirectory("installation")
  val bundles: Path    = Files.createDirectories(root.resolve("runtime/bundles"))
  val projectDir: Path = root.resolve("project")
  val workDir: Path    = Files.createDirectories(root.resolve("work"))

  List("model/bundles", "model/lib/userlib", "model/i18n").foreach(d => Files.createDirectories(projectDir.resolve(d)))
  // Copies only jars whose file name contains one of these fragments.
  Files.list(Paths.get(System.getProperty("install.dir"), "runtime/bundles")).iterator().asScala
    .filter(jar => List("scala-library", "container-support", "osgi.cmpn", "public-api", "logging-api", "m2ee-api",
      "com.dravivo.json").exists(jar.getFileName.toString.contains))
    .foreach(jar => Files.copy(jar, bundles.resolve(jar.getFileName)))
  if (components.nonEmpty) writeComponentJar()

  private def writeComponentJar(): Unit = {
    val classes  = Paths.get(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    val prefix   = "com.dravivo.container.testcomponents."
    val xmls     = components.map(name => s"OSGI-INF/$prefix$name.xml")
    val manifest = new Manifest()
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    // Lists one OSGI-INF descriptor per named component. For example, Client gives
    // OSGI-INF/com.dravivo.container.testcomponents.Client.xml.
    manifest.getMainAttributes.putValue("Service-Component", xmls.mkString(","))
    val jar = new JarOutputStream(new FileOutputStream(bundles.resolve("com.dravivo.testcomponents-1.jar").toFile), manifest)
    val packageDir = classes.resolve("com/dravivo/container/testcomponents")
    // Every file of the testcomponents package goes in, not just the named ones, so the traits and
    // classes they reference resolve too.
    val entries = xmls.map(classes.resolve) ++ Files.list(packageDir).iterator().asScala
    entries.foreach { file =>
      // Entry names are relative to the classes root, with backslashes turned into forward
      // slashes.
      jar.putNextEntry(new ZipEntry(classes.relativize(file).toString.replace('\\', '/')))
      jar.write(Files.readAllBytes(file))
      jar.closeEntry()
    }
    jar.close()
  }

  /**
   * Runs a program of the container in a new JVM until it ends, or until it prints `until`; gives its
   * exit status (None while it still runs) and its output.
   */
  def run(program: String, args: Seq[String], environment: Map[String, String] = Map.empty,
          until: Option[String] = None): (Option[Int], String) = {
    val command = List("java", "-cp", System.getProperty("java.class.path"), s"com.dravivo.container.deployment.$program") ++ args
    val builder = new ProcessBuilder(command.asJava).directory(workDir.toFile).redirectErrorStream(true)
    // Clears values inherited from the test's own environment, so the child sees only this
    // installation.
    builder.environment().remove("MX_INSTALL_PATH")
    builder.environment().remove("MX_PROPERTIES_PATH")
    builder.environment().put("MX_INSTALL_PATH", root.toString)
    environment.foreach { case (k, v) => if (v == null) builder.environment().remove(k) else builder.environment().put(k, v) }
    val process = builder.start()
    val reader  = new BufferedReader(new InputStreamReader(process.getInputStream))
    val output  = new StringBuilder
    var line    = reader.readLine()
    // Stops at end of output or at the first line containing until; that line is appended after
    // the loop.
    while (line != null && !until.exists(line.contains)) {
      output.append(line).append('\n')
      line = reader.readLine()
    }
    if (line != null) output.append(line).append('\n')
    if (until.isDefined && line != null) {
      process.destroy()
      (None, output.toString)
    } else {
      // A run whose until text never appears is waited for like any other. If the process has not
      // ended within 60 seconds, exitValue throws IllegalThreadStateException.
      process.waitFor(60, TimeUnit.SECONDS)
      (Some(process.exitValue()), output.toString)
    }
  }
}
