/*
 * Starts the runtime as a separate launcher process on a built installation and checks its log
 * output. A model with a data set, a report, a grid and a Kafka resource logs, in order, the model
 * load, the scheme build, the refused data step and the runtime's start. A model whose association
 * names a missing entity stops at the invalid model file. start writes the model and a settings
 * file, sets the environment and reads output until the container reports its start.
 */
package com.dravivo.basis.component

import java.nio.file.Files

import com.dravivo.container.deployment.Installation
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MxRuntimeStartTest {

  /**
   * Starts the launcher on the built installation, with the runtime jar, on a project with the given
   * model file; gives its output up to the container's start.
   */
  private def start(model: String): String = {
    // Supplies the project directory the model is written into and runs the launcher.
    val installation = new Installation()
    Files.writeString(installation.projectDir.resolve("model/model.json"), model)
    // An in-memory HSQLDB database, so nothing is kept between runs.
    val settings = Files.writeString(Files.createTempFile("settings", ".properties"),
      "DatabaseType=HSQLDB\nDatabaseJdbcUrl=jdbc:hsqldb:mem:app\n")
    // The project directory reaches the launcher as its argument, not through MX_PROJECT_PATH.
    val environment = Map("MX_INSTALL_PATH" -> System.getProperty("install.dir"), "MX_PROJECT_PATH" -> null,
      "MX_PROPERTIES_PATH" -> settings.toString, "MX_LOGGING_VERBOSE" -> "true")
    val (status, output) = installation.run("Launcher", Seq(installation.projectDir.toString), environment,
      until = Some("Container started"))
    // A status of None is asserted, so the launcher must still be running when the awaited text
    // appears.
    assertEquals(None, status, output)
    // Only the form of the line is fixed, not the number of components.
    assertTrue(output.linesIterator.exists(_.matches("Container started with \\d+ components\\.")), output)
    output
  }

  @Test
  def theRuntimeStartsOnTheProjectModel(): Unit = {
    // The web client's grid and report are read with the model classes that its component registers.
    val output = start("""{"Modules": [{"Name": "Shop", "Entities": [{"Name": "Sale", "Attributes": [{"Name": "Number", "Type": {"$type": "IntegerAttributeType"}}]}],
      |  "Documents": [{"$type": "DataSet", "Name": "Sales", "Source": {"$type": "OqlDataSetSource", "Query": "SELECT s.Number AS Number FROM Shop.Sale s"}},
      |   {"$type": "BasicReport", "Name": "SaleTable", "DataSet": "Shop.Sales", "Columns": [{"Caption": {}, "DataSetColumnName": "Number"}]},
      |   {"$type": "ColumnGrid", "Entity": "Shop.Sale", "Columns": [{"AttributePath": "Number", "Caption": {}, "ColumnKind": "Integer"}]},
      |   {"$type": "PublishedKafkaResource", "Entity": "Shop.Sale", "ExposedName": "Sales", "TopicName": "sales"}]}]}""".stripMargin)
    assertTrue(output.contains("INFO Core: Model of "), output)
    assertTrue(output.contains("topic 'com/dravivo/events/model/loaded' triggers handlers"), output)
    assertTrue(output.contains("INFO Core: Scheme built."), output)
    // The licence stand-in refuses the start's data step; the runtime starts all the same.
    val refused = output.indexOf("WARNING Core: Making the model's user roles, languages and administrator account failed: No valid licence")
    assertTrue(refused > output.indexOf("Scheme built."), output)
    // The runtime still reports its start after the refused data step.
    assertTrue(output.indexOf("INFO Core: Runtime started.") > refused, output)
  }

  @Test
  def aModelWithAnErrorLeavesTheRuntimeBroken(): Unit = {
    // Shop.Missing names no entity, which makes the model file invalid.
    val output = start("""{"Modules": [{"Name": "Shop", "Associations": [{"Name": "A", "Parent": "Shop.Missing"}]}]}""")
    assertTrue(output.contains("ERROR Core: The runtime did not start: Invalid model file"), output)
    // None of the later start steps appear, so loading stops before the model-loaded event is
    // published.
    assertFalse(output.contains("model/loaded"), output)
    assertFalse(output.contains("Scheme built."), output)
    assertFalse(output.contains("Runtime started."), output)
  }
}
