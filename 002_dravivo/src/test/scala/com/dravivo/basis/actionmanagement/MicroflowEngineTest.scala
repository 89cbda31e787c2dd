/*
 * Starts a runtime on a temp project whose userlib jar is compiled during the test. The jar holds
 * the Java actions Upper, Label and Repeat, and the JSON model defines an Item entity with a
 * calculated Label and two microflows. The private start builds a new core for each test, backed
 * by an in-memory HSQLDB database. The tests call a microflow and a Java action directly, read a
 * calculated attribute, and check the messages for unknown names and missing parameters.
 */
package com.dravivo.basis.actionmanagement

import java.io.FileOutputStream
import java.nio.file.{Files, Path}
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider

import com.dravivo.basis.component.{InternalCore, RuntimeWithBus}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.core.CoreRuntimeException
import com.dravivo.logging.LogManager
import com.dravivo.modelstorage.ProjectModelStore
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.osgi.service.event.{Event, EventAdmin}

import scala.jdk.CollectionConverters._

class MicroflowEngineTest {

  /**
   * Starts the runtime on a project whose userlib jar holds two Java actions and whose model has a
   * microflow calling them in turn.
   */
  private def start(): InternalCore = {
    // The jar must lie under model/lib/userlib of the project directory that is passed to
    // RuntimeWithBus.start.
    val project = Files.createTempDirectory("project")
    val userlib = Files.createDirectories(project.resolve("model/lib/userlib"))
    // Each action's constructor takes the context first and then its arguments in order. Repeat
    // receives Times as a Long and casts it to int for String.repeat.
    writeUserlib(userlib.resolve("shop.jar"),
      "Upper" -> "private final String text; public Upper(IContext c, String text) { super(c); this.text = text; } public Object execute() { return text.toUpperCase(); }",
      "Label" -> "private final com.dravivo.systemwideinterfaces.core.IDravivoObject item; public Label(IContext c, com.dravivo.systemwideinterfaces.core.IDravivoObject item) { super(c); this.item = item; } public Object execute() { return \"Item \" + item.getValue(getContext(), \"Code\"); }",
      "Repeat" -> "private final String text; private final long times; public Repeat(IContext c, String text, Long times) { super(c); this.text = text; this.times = times; } public Object execute() { return text.repeat((int) times); }")

    // Shop.Repeat runs Upper and then Repeat, both on Text, and the call returns Repeat's result.
    // For Text ab and Times 2 the result is abab, not ABAB, so Upper's result does not replace
    // Text.
    RuntimeWithBus.start("""{"Modules": [{"Name": "Shop",
        |  "Entities": [{"Name": "Item", "Attributes": [{"Name": "Code", "Type": {"$type": "StringAttributeType"}},
        |    {"Name": "Label", "Type": {"$type": "StringAttributeType"}, "Value": {"$type": "CalculatedValue", "Microflow": "Shop.GetLabel"}}]}],
        |  "Microflows": [{"Name": "GetLabel", "Parameters": [{"Name": "Item", "Type": "Shop.Item"}],
        |  "Actions": [{"$type": "JavaActionCallAction", "JavaAction": "shop.actions.Label", "Arguments": ["Item"]}]}, {"Name": "Repeat",
        |  "Parameters": [{"Name": "Text", "Type": "String"}, {"Name": "Times", "Type": "Long"}],
        |  "Actions": [{"$type": "JavaActionCallAction", "JavaAction": "shop.actions.Upper", "Arguments": ["Text"]},
        |              {"$type": "JavaActionCallAction", "JavaAction": "shop.actions.Repeat", "Arguments": ["Text", "Times"]}]}]}]}""".stripMargin,
      Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> "jdbc:hsqldb:mem:microflows"), project)
      .getMainComponent.core()
  }

  /**
   * Compiles the given action bodies with the JDK's compiler on the test class path and packs the
   * class files into the jar.
   */
  private def writeUserlib(jar: Path, actions: (String, String)*): Unit = {
    val sources = Files.createTempDirectory("sources")
    val files = actions.map { case (name, body) =>
      Files.writeString(sources.resolve(s"$name.java"),
        s"package shop.actions; import com.dravivo.systemwideinterfaces.core.IContext; " +
          s"public class $name extends com.dravivo.core.actionmanagement.CoreAction<Object> { $body }")
    }
    val classes = Files.createTempDirectory("classes")
    // Every source is compiled in one javac run; a non-zero status means a compile error and fails
    // the test.
    val status = ToolProvider.getSystemJavaCompiler.run(null, null, null,
      (Seq("-cp", System.getProperty("java.class.path"), "-d", classes.toString) ++ files.map(_.toString)): _*)
    assertEquals(0, status)
    val out = new JarOutputStream(new FileOutputStream(jar.toFile))
    Files.walk(classes).iterator().asScala.filter(Files.isRegularFile(_)).foreach { file =>
      // Entry names take forward slashes whatever the file system separator is, as jar paths
      // require.
      out.putNextEntry(new ZipEntry(classes.relativize(file).toString.replace('\\', '/')))
      out.write(Files.readAllBytes(file))
      out.closeEntry()
    }
    out.close()
  }

  @Test
  def aMicroflowRunsItsActionsWithItsParametersAndAJavaActionWithItsArguments(): Unit = {
    val core = start()
    val context = core.createSystemContext()
    // Input parameters are listed in the order the microflow declares them.
    assertEquals(List("Text", "Times"), core.getInputParameters("Shop.Repeat").keySet.asScala.toList)
    assertEquals("abab", core.microflowCall[String]("Shop.Repeat").withParam("Text", "ab").withParam("Times", 2L).execute(context))
    // Calling the Java action directly: abc becomes ABC.
    assertEquals("ABC", core.userActionCall("shop.actions.Upper").withParams(context, "abc").execute(context))
  }

  @Test
  def aCalculatedAttributeCallsItsMicroflowWithTheObject(): Unit = {
    val core = start()
    val context = core.createSystemContext()
    val item = core.instantiate(context, "Shop.Item")
    item.setValue(context, "Code", "ABC")
    // Reading Label calls Shop.GetLabel with the item, whose Label action returns Item followed by
    // the code.
    assertEquals("Item ABC", item.getValue[String](context, "Label"))
  }

  @Test
  def anUnknownNameOrAMissingParameterIsReported(): Unit = {
    val core = start()
    val context = core.createSystemContext()
    // A call without Times fails before any action runs, and the message names both the microflow
    // and the parameter.
    val missing = assertThrows(classOf[CoreRuntimeException], () => core.microflowCall[String]("Shop.Repeat").withParam("Text", "ab").execute(context))
    assertEquals("Microflow 'Shop.Repeat' was called without its parameter 'Times'", missing.getMessage)
    val unknownMicroflow = assertThrows(classOf[CoreRuntimeException], () => core.microflowCall[String]("Shop.Missing").execute(context))
    assertEquals("Microflow 'Shop.Missing' does not exist", unknownMicroflow.getMessage)
    val unknownAction = assertThrows(classOf[CoreRuntimeException], () => core.userActionCall("shop.actions.Missing").withParams(context).execute(context))
    assertEquals("Java action 'shop.actions.Missing' does not exist", unknownAction.getMessage)
  }
}
