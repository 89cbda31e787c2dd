package com.dravivo.webui

import java.io.FileOutputStream
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider

import com.dravivo.basis.action.DataValidation
import com.dravivo.basis.component.{LocalComponent, RuntimeWithBus}
import com.dravivo.basis.session.{User, UserSession}
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.{ExecuteActionAction, ExportAction}
import com.dravivo.webui.export.{ExportDataFormatter, ExportInformation}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.forms.ModelColumnGrid
import com.dravivo.webui.reporting.DateTimeFormat
import com.dravivo.webui.reporting.clientactions.RetrieveParametersAction
import com.dravivo.webui.reporting.generation.SeriesDescriptivesInformation
import com.dravivo.webui.reporting.register.ReportRegister
import com.dravivo.webui.requesthandling.ClientContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The runtime started in-process with the web client's module on a shop project: a microflow
 * calling a Java action, an order data set with an enumeration and a boolean parameter that only
 * clerks may use, a report and a chart of it, and a grid of orders.
 */
class WebUITest {
  private val report = "00000000-0000-0000-0000-00000000000a"
  private val chart = "00000000-0000-0000-0000-00000000000b"
  private val grid = "00000000-0000-0000-0000-00000000000c"

  private def start(): (LocalComponent, WebUI) = {
    val project = Files.createTempDirectory("project")
    Files.createDirectories(project.resolve("model/lib/userlib"))
    writeUserlib(project.resolve("model/lib/userlib/shop.jar"),
      "Hello" -> "public Hello(IContext c) { super(c); } public Object execute() { return \"Hello\"; }")
    var webUI: WebUI = null
    val runtime = RuntimeWithBus.start(s"""{"Security": {"SecurityLevel": "CHECKEVERYTHING", "UserRoles": [{"Name": "Clerk"}, {"Name": "Manager"}]},
         | "SystemTexts": {"mxui.common.true": "Yes", "mxui.common.false": "No", "00000000-0000-0000-0000-0000000000e1": "Open order"},
         | "Modules": [{"Name": "Shop",
         |  "Enumerations": [{"Name": "Status", "Values": [{"Name": "Open", "Caption": {"$$id": "00000000-0000-0000-0000-0000000000e1"}},
         |    {"Name": "Closed", "Caption": {}}]}],
         |  "Entities": [{"Name": "Order", "Attributes": [{"Name": "Number", "Type": {"$$type": "IntegerAttributeType"}},
         |    {"Name": "Total", "Type": {"$$type": "DecimalAttributeType"}}, {"Name": "Paid", "Type": {"$$type": "BooleanAttributeType"}},
         |    {"Name": "Status", "Type": {"$$type": "EnumerationAttributeType", "Enumeration": "Shop.Status"}}]}],
         |  "Microflows": [{"Name": "Hello", "AllowedUserRoles": ["Clerk"],
         |    "Actions": [{"$$type": "JavaActionCallAction", "JavaAction": "shop.actions.Hello", "Arguments": []}]}],
         |  "Documents": [
         |   {"$$type": "DataSet", "Name": "Orders", "Source": {"$$type": "OqlDataSetSource", "Query": "SELECT o.Number AS Number, o.Total AS Total FROM Shop.Order o"},
         |    "Parameters": [{"Name": "Status", "ParameterType": "#Shop.Status"}, {"Name": "Paid", "ParameterType": "Boolean"}],
         |    "DataSetAccess": {"ModuleRoleAccessList": [{"AllowedUserRoles": ["Clerk"], "ParameterAccessList": [
         |      {"ParameterName": "Status", "ConstraintAccessList": [{"Enabled": true, "ConstraintText": "Open"}, {"Enabled": false, "ConstraintText": "Closed"}]},
         |      {"ParameterName": "Paid", "ConstraintAccessList": [{"Enabled": true, "ConstraintText": "true"}]}]}]}},
         |   {"$$type": "BasicReport", "$$id": "$report", "Name": "OrderTable", "DataSet": "Shop.Orders",
         |    "Columns": [{"Caption": {}, "DataSetColumnName": "Number"}, {"Width": 0, "Caption": {}, "DataSetColumnName": "Total"}],
         |    "Aggregates": [{"AggregateFunction": "AVERAGE", "Caption": {}, "ApplicablePerColumn": [false, true]}]},
         |   {"$$type": "ReportChart", "$$id": "$chart", "Name": "OrderChart", "DataSet": "Shop.Orders", "XAxisCaption": {}, "YAxisCaption": {},
         |    "Seriess": [{"Caption": {"$$id": "00000000-0000-0000-0000-0000000000c1"}, "DataSetColumn": "Total"}],
         |    "XAxisColumn": "Number", "XAxisFormat": "MONTHNAME"},
         |   {"$$type": "ColumnGrid", "$$id": "$grid", "Entity": "Shop.Order", "Columns": [
         |    {"AttributePath": "Number", "Caption": {}, "ColumnKind": "Integer"},
         |    {"AttributePath": "Total", "Caption": {}, "ColumnKind": "Decimal", "FormattingInfo": {"DecimalPrecision": 2}},
         |    {"AttributePath": "Paid", "Caption": {}, "ColumnKind": "Boolean"}, {"AttributePath": "Status", "Caption": {}, "ColumnKind": "Enum"}]}]}]}""".stripMargin,
      Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:webui-${UUID.randomUUID()}", "PersistentSessions" -> "false"),
      project, runtime => webUI = new WebUI(runtime))
    (runtime.getMainComponent, webUI)
  }

  private def writeUserlib(jar: Path, actions: (String, String)*): Unit = {
    val sources = Files.createTempDirectory("sources")
    val files = actions.map { case (name, body) =>
      Files.writeString(sources.resolve(s"$name.java"),
        s"package shop.actions; import com.dravivo.systemwideinterfaces.core.IContext; " +
          s"public class $name extends com.dravivo.core.actionmanagement.CoreAction<Object> { $body }")
    }
    val classes = Files.createTempDirectory("classes")
    assertEquals(0, ToolProvider.getSystemJavaCompiler.run(null, null, null,
      (Seq("-cp", System.getProperty("java.class.path"), "-d", classes.toString) ++ files.map(_.toString)): _*))
    val out = new JarOutputStream(new FileOutputStream(jar.toFile))
    Files.walk(classes).iterator().asScala.filter(Files.isRegularFile(_)).foreach { file =>
      out.putNextEntry(new ZipEntry(classes.relativize(file).toString.replace('\\', '/')))
      out.write(Files.readAllBytes(file))
      out.closeEntry()
    }
    out.close()
  }

  /** A session of a user with the given roles; the test gives the roles in place of the stored user. */
  private def context(component: LocalComponent, sudo: Boolean, roles: String*): ClientContext = {
    val system = component.core().createSystemContext()
    val user = component.core().instantiate(system, "System.User")
    user.setValue(system, "Name", "ann")
    val session = new UserSession(component, component.core().instantiate(system, "System.Session"), UUID.randomUUID()) {
      override def getUserRolesNames: java.util.Set[String] = roles.toSet.asJava
    }
    session.setUser(new User(component, system, user))
    new ClientContext(session, sudo)
  }

  @Test
  def executeActionRunsTheMicroflowAndAnswers551OnAPendingValidation(): Unit = {
    val (component, webUI) = start()
    val action = new ExecuteActionAction(component.core(), component, webUI)
    action.setContext(context(component, sudo = true))
    assertEquals(Map("actionResult" -> "Hello"), action.execute(new JSONObject("""{"actionName": "Shop.Hello"}""")))

    val pending = context(component, sudo = true)
    pending.getDataValidationList.add(DataValidation(42L))
    action.setContext(pending)
    assertEquals(Map("result" -> 551), action.execute(new JSONObject("""{"actionName": "Shop.Hello", "validationGuids": ["7", "42"]}""")))

    action.setContext(context(component, sudo = false, "Manager"))
    val refused = assertThrows(classOf[UserException], () => action.execute(new JSONObject("""{"actionName": "Shop.Hello"}""")))
    assertEquals(UserException.ExceptionCategory.Security, refused.getCategory)
  }

  @Test
  def reportsAreBuiltFromTheDataSetsOfTheModel(): Unit = {
    val (component, webUI) = start()
    val register = new ReportRegister(component, webUI)
    register.registerReports()
    val table = register.getReport(UUID.fromString(report))
    assertEquals("OrderTable", table.getTitle)
    assertEquals("SELECT o.Number AS Number, o.Total AS Total FROM Shop.Order o", table.getOQLQuery.getText)
    assertEquals(List("Number" -> true, "Total" -> false), table.getSeriesDefinitions.asScala.map(d => d.getColumnName -> d.isVisible).toList)
    assertEquals(List(java.lang.Boolean.FALSE, java.lang.Boolean.TRUE), table.getAggregateActions.get(0).getApplicablePerColumn.asScala.toList)
    val status = table.getOQLQuery.getParameterInfo("Status")
    assertEquals(Set("Open", "Closed").asJava, status.getEnumParameterInfoKeys)
    assertTrue(status.hasUserRoleAccess(Set("Clerk").asJava))
    assertFalse(status.hasUserRoleAccess(Set("Manager").asJava))
    assertEquals(DateTimeFormat.MONTH_NAME, register.getReport(UUID.fromString(chart)).getSeriesDefinitions.get(1).getFormat)
  }

  @Test
  def seriesDescriptivesAreTheCaptionsOfTheSeriesOtherThanTheXAxis(): Unit = {
    val (component, webUI) = start()
    val register = new ReportRegister(component, webUI)
    register.registerReports()
    assertEquals(List("00000000-0000-0000-0000-0000000000c1"),
      SeriesDescriptivesInformation.getSeriesDescriptives(register.getReport(UUID.fromString(chart))).asScala.toList)
  }

  @Test
  def retrieveParametersGivesTheEnumAndBooleanValuesTheUsersRolesMayUse(): Unit = {
    val (component, webUI) = start()
    val register = new ReportRegister(component, webUI)
    register.registerReports()
    val action = new RetrieveParametersAction(register, webUI.getRuntime.getLogManager)
    action.setContext(context(component, sudo = false, "Clerk"))
    val result = action.execute(new JSONObject(s"""{"reportid": "$report"}"""))
    assertEquals(List(List("Open", "Open order").asJava).asJava, result("Status"))
    assertEquals(List("true").asJava, result("Paid"))

    action.setContext(context(component, sudo = false, "Manager"))
    assertThrows(classOf[UserException], () => action.execute(new JSONObject(s"""{"reportid": "$report"}""")))
  }

  @Test
  def exportFormatsTheGridColumnsOfAnObject(): Unit = {
    val (component, webUI) = start()
    val core = component.core()
    val sudo = core.createSystemContext()
    val order = core.instantiate(sudo, "Shop.Order")
    order.setValue(sudo, "Number", 7)
    order.setValue(sudo, "Total", new java.math.BigDecimal("1234.5"))
    order.setValue(sudo, "Paid", true)
    order.setValue(sudo, "Status", "Open")
    val csv = ExportInformation(100, ExportAction.ExportFormat.CSV, ";", false, false, false, " ", ",")
    val formatter = new ExportDataFormatter(sudo, core, webUI.getModelStore, csv)
    val values = formatter.getRowValues(webUI.getGrid(UUID.fromString(grid)).asInstanceOf[ModelColumnGrid], order, false).asScala
    assertEquals(List("7", "1 234,50", "Yes", "Open order"), values.map(_.getValue).toList)
    assertEquals(List(true, true, false, false), values.map(_.isNumericalValue).toList)
  }
}
