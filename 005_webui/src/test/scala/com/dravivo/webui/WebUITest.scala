/*
 * Drives the web client through whole requests. Each test builds a Shop, which compiles a Java
 * action into a userlib jar, starts a runtime with the model string on a fresh in-memory database,
 * commits three roles, and makes users and sessions on demand. call() builds dynamic proxies of
 * the runtime's request and response interfaces, runs processRequest, and collects the status,
 * cookies and body, while send() wraps a client action and parses its JSON answer. Some checks go
 * past requests to ExecuteActionAction, WebUI, ExportDataFormatter and the report register.
 * Because model is read when a Shop starts, a test may change it before building one.
 */
package com.dravivo.webui

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileOutputStream, OutputStreamWriter}
import java.lang.reflect.Proxy
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.imageio.ImageIO
import javax.tools.ToolProvider

import com.dravivo.basis.action.DataValidation
import com.dravivo.basis.component.{LocalComponent, MxRuntime, RuntimeWithBus}
import com.dravivo.basis.session.User
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.thirdparty.org.json.JSONObject
import com.dravivo.webui.actions.client.{ExecuteActionAction, ExportAction}
import com.dravivo.webui.export.{ExportDataFormatter, ExportInformation}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.forms.ModelColumnGrid
import com.dravivo.webui.reporting.DateTimeFormat
import com.dravivo.webui.requesthandling.{ClientContext, ClientRequestHandler, FileRequestHandler, LoginRequestHandler}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The runtime started in-process with the web client's module on a shop project: a microflow
 * calling a Java action, an order data set with an enumeration and a boolean parameter that only
 * clerks may use, a report and a chart of it, a grid of orders with an export button, and photos
 * (images) whose name clerks may set. The client's requests go through MxRuntime.processRequest,
 * with sessions made behind the licence check.
 */
class WebUITest {
  /**
   * These are fixed ids that the model string gives the report, chart, grid and export button, so
   * requests can name them.
   */
  private val report = "00000000-0000-0000-0000-00000000000a"
  private val chart = "00000000-0000-0000-0000-00000000000b"
  private val grid = "00000000-0000-0000-0000-00000000000c"
  private val button = "00000000-0000-0000-0000-00000000000d"

  /**
   * settings are appended to the configuration map, and ++ lets a key given here, such as
   * EnableGuestLogin, override the default.
   */
  private class Shop(settings: (String, String)*) {
    /**
     * It is assigned by the callback passed to start, not in this class body.
     */
    var webUI: WebUI = _
    private val dir = project()
    val runtime: MxRuntime = RuntimeWithBus.licensed(RuntimeWithBus.start(model,
      Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:webui-${UUID.randomUUID()}", "PersistentSessions" -> "false",
        "TempPath" -> Files.createDirectories(dir.resolve("tmp")).toString, "UploadedFilesPath" -> dir.resolve("files").toString) ++ settings,
      dir, runtime => webUI = new WebUI(runtime)))
    val component: LocalComponent = runtime.getMainComponent
    val sudo: IContext = component.core().createSystemContext()
    /**
     * Commits one System.UserRole per name before initializeUserRoles gets them; the map lets
     * user() look a role up by name.
     */
    private val roles = Seq("Clerk", "Manager", "Guest").map { name =>
      val role = component.core().instantiate(sudo, "System.UserRole")
      role.setValue(sudo, "Name", name)
      component.core().commit(sudo, role)
      name -> role
    }.toMap
    component.sessionManager().initializeUserRoles(roles.values.toList.asJava)

    /**
     * Creates the user, gives it one role and commits it; with a null password, no password is
     * set.
     */
    def user(name: String, role: String, password: String = null): User = {
      val user = new User(component, sudo, User.createUser(component, sudo, name))
      user.addUserRole(sudo, roles(role).getId)
      if (password != null) user.setPassword(password)
      user.commit()
      user
    }

    /** The id of a new session of a user with the role, made from a stored session as the session manager does after its licence check. */
    def session(role: String): String = session(user(s"ann-$role", role))

    /**
     * Builds the stored session in memory and lets the session manager turn it into a live one,
     * and the returned id is what send and call pass as the session cookie.
     */
    def session(user: User): String = {
      val session = component.core().instantiate(sudo, "System.Session")
      session.setValue(sudo, "SessionId", UUID.randomUUID().toString)
      session.setValue(sudo, "System.Session_User", user.getId)
      component.sessionManager().initializeSessionProxy(session).getId.toString
    }

    /**
     * The values go through Any and are boxed as Integer, BigDecimal and Boolean, while Status
     * takes the enumeration value's name.
     */
    def order(number: Int, total: String, paid: Boolean, status: String): IDravivoObject = {
      val order = component.core().instantiate(sudo, "Shop.Sale")
      Seq("Number" -> number, "Total" -> new java.math.BigDecimal(total), "Paid" -> paid, "Status" -> status)
        .foreach { case (name, value) => order.setValue(sudo, name, value) }
      component.core().commit(sudo, order)
      order
    }

    /** Status and JSON answer of a client request {"action": ..., "params": ...} with the session cookie. */
    def send(session: String, action: String, params: String = "{}"): (Int, JSONObject) = {
      // params is spliced in raw, so it must already be valid JSON.
      val (status, _, body) = call(ClientRequestHandler.PATH, session, s"""{"action": "$action", "params": $params}""".getBytes(UTF_8))
      (status, new JSONObject(new String(body, UTF_8)))
    }

    /**
     * Status, cookies set and body of the answer to a request at the path with the session cookie, the body (the file of
     * an upload when it has a file name) and the parameters.
     */
    def call(path: String, session: String, body: Array[Byte] = Array(), parameters: Map[String, String] = Map(),
             file: String = null): (Int, Map[String, String], Array[Byte]) = {
      // Only the listed methods are answered; any other request method throws a MatchError, so a
      // handler that asks for more fails the call.
      val request = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[IMxRuntimeRequest]), (_, method, args) => method.getName match {
        case "getResourcePath" => path
        // Only the session cookie is known, and a null session means the request has no cookie.
        case "getCookie" => if (args(0) == ClientRequestHandler.SESSION_COOKIE) session else null
        case "getParameter" => parameters.getOrElse(args(0).asInstanceOf[String], null)
        case "isFileUpload" => file != null
        case "getFileItemName" => file
        // The request body and an uploaded file share the same bytes, with a fresh stream on each
        // call.
        case "getInputStream" | "getFileItemStream" => new ByteArrayInputStream(body)
      }).asInstanceOf[IMxRuntimeRequest]
      // The status stays 0 if the handler never sets one.
      var (status, cookies) = (0, Map.empty[String, String])
      val answer = new ByteArrayOutputStream
      // The writer wraps the same buffer that getOutputStream returns, so text and binary answers
      // end in one array; the flush after processRequest moves any buffered text into it.
      val writer = new OutputStreamWriter(answer, UTF_8)
      val response = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[IMxRuntimeResponse]), (_, method, args) => method.getName match {
        case "setStatus" => status = args(0).asInstanceOf[Int]; null
        // The cookie's name and value come from the first two arguments, and a later cookie with
        // the same name replaces the earlier one.
        case "addCookie" => cookies += args(0).toString -> args(1).toString; null
        case "getWriter" => writer
        case "getOutputStream" => answer
        // Any other response method is accepted and returns null.
        case _ => null
      }).asInstanceOf[IMxRuntimeResponse]
      runtime.processRequest(request, response)
      writer.flush()
      (status, cookies, answer.toByteArray)
    }
  }

  /**
   * It is a var so one test can switch security off and add parameters before building its Shop;
   * under JUnit's default of one instance per test method, the change reaches no other test.
   */
  private var model =
    // $$ yields a literal $ for JSON keys and OQL parameters. Clerks may pick Status Open (Closed
    // is disabled) and Paid true only, managers have no access to the data set and read only
    // unpaid sales, and the Total column's Width 0 hides it.
    s"""{"Security": {"SecurityLevel": "CHECKEVERYTHING", "UserRoles": [{"Name": "Clerk"}, {"Name": "Manager"}, {"Name": "Guest"}]},
       | "SystemTexts": {"mxui.common.true": "Yes", "mxui.common.false": "No", "00000000-0000-0000-0000-0000000000e1": "Open order",
       |  "00000000-0000-0000-0000-0000000000e2": "Average"},
       | "Modules": [{"Name": "Shop",
       |  "Enumerations": [{"Name": "Status", "Values": [{"Name": "Open", "Caption": {"$$id": "00000000-0000-0000-0000-0000000000e1"}},
       |    {"Name": "Closed", "Caption": {}}]}],
       |  "Entities": [{"Name": "Sale", "Attributes": [{"Name": "Number", "Type": {"$$type": "IntegerAttributeType"}},
       |    {"Name": "Total", "Type": {"$$type": "DecimalAttributeType"}}, {"Name": "Paid", "Type": {"$$type": "BooleanAttributeType"}},
       |    {"Name": "Status", "Type": {"$$type": "EnumerationAttributeType", "Enumeration": "Shop.Status"}}],
       |   "AccessRules": [{"AllowedUserRoles": ["Clerk"], "MemberAccesses": [{"Attribute": "Shop.Sale.Number", "AccessRights": "READONLY"},
       |    {"Attribute": "Shop.Sale.Total", "AccessRights": "READONLY"}, {"Attribute": "Shop.Sale.Paid", "AccessRights": "READONLY"},
       |    {"Attribute": "Shop.Sale.Status", "AccessRights": "READONLY"}]},
       |    {"AllowedUserRoles": ["Manager"], "XPathConstraint": "[Paid = false()]", "MemberAccesses": [{"Attribute": "Shop.Sale.Number", "AccessRights": "READONLY"},
       |    {"Attribute": "Shop.Sale.Total", "AccessRights": "READONLY"}, {"Attribute": "Shop.Sale.Paid", "AccessRights": "READONLY"},
       |    {"Attribute": "Shop.Sale.Status", "AccessRights": "READONLY"}]}]},
       |   {"Name": "Photo", "Generalization": {"$$type": "Generalization", "Generalization": "System.Image"},
       |    "AccessRules": [{"AllowedUserRoles": ["Clerk"], "MemberAccesses": [{"Attribute": "Shop.Photo.Name", "AccessRights": "READWRITE"}]}]}],
       |  "Microflows": [{"Name": "Hello", "AllowedUserRoles": ["Clerk"],
       |    "Actions": [{"$$type": "JavaActionCallAction", "JavaAction": "shop.actions.Hello", "Arguments": []}]}],
       |  "Documents": [
       |   {"$$type": "DataSet", "Name": "Orders", "Source": {"$$type": "OqlDataSetSource",
       |     "Query": "SELECT s.Number AS Number, s.Total AS Total FROM Shop.Sale s WHERE s.Status = $$Status AND s.Paid = $$Paid"},
       |    "Parameters": [{"Name": "Status", "ParameterType": "#Shop.Status"}, {"Name": "Paid", "ParameterType": "Boolean"}],
       |    "DataSetAccess": {"ModuleRoleAccessList": [{"AllowedUserRoles": ["Clerk"], "ParameterAccessList": [
       |      {"ParameterName": "Status", "ConstraintAccessList": [{"Enabled": true, "ConstraintText": "Open"}, {"Enabled": false, "ConstraintText": "Closed"}]},
       |      {"ParameterName": "Paid", "ConstraintAccessList": [{"Enabled": true, "ConstraintText": "true"}]}]}]}},
       |   {"$$type": "BasicReport", "$$id": "$report", "Name": "OrderTable", "DataSet": "Shop.Orders",
       |    "Columns": [{"Caption": {}, "DataSetColumnName": "Number"}, {"Width": 0, "Caption": {}, "DataSetColumnName": "Total"}],
       |    "Aggregates": [{"AggregateFunction": "AVERAGE", "Caption": {"$$id": "00000000-0000-0000-0000-0000000000e2"}, "ApplicablePerColumn": [false, true]}]},
       |   {"$$type": "ReportChart", "$$id": "$chart", "Name": "OrderChart", "DataSet": "Shop.Orders", "XAxisCaption": {}, "YAxisCaption": {},
       |    "Seriess": [{"Caption": {"$$id": "00000000-0000-0000-0000-0000000000c1"}, "DataSetColumn": "Total"}],
       |    "XAxisColumn": "Number", "XAxisFormat": "MONTHNAME"},
       |   {"$$type": "ColumnGrid", "$$id": "$grid", "Entity": "Shop.Sale", "Columns": [
       |    {"AttributePath": "Number", "Caption": {}, "ColumnKind": "Integer"},
       |    {"AttributePath": "Total", "Caption": {}, "ColumnKind": "Decimal", "FormattingInfo": {"DecimalPrecision": 2}},
       |    {"AttributePath": "Paid", "Caption": {}, "ColumnKind": "Boolean"}, {"AttributePath": "Status", "Caption": {}, "ColumnKind": "Enum"}],
       |    "Buttons": [{"$$type": "GridExportButton", "$$id": "$button", "Delimiter": ";", "DecimalSeparator": ",", "GroupSeparator": " "}]}]}]}""".stripMargin

  /**
   * Builds a project whose userlib holds shop.jar with the compiled shop.actions.Hello, which the
   * Hello microflow's Java action names.
   */
  private def project(): Path = {
    val project = Files.createTempDirectory("project")
    Files.createDirectories(project.resolve("model/lib/userlib"))
    val sources = Files.createTempDirectory("sources")
    val source = Files.writeString(sources.resolve("Hello.java"),
      "package shop.actions; import com.dravivo.systemwideinterfaces.core.IContext; " +
        "public class Hello extends com.dravivo.core.actionmanagement.CoreAction<Object> { " +
        "public Hello(IContext c) { super(c); } public Object execute() { return \"Hello\"; } }")
    val classes = Files.createTempDirectory("classes")
    // The compiler of the running JDK is given the test classpath so CoreAction resolves, and a
    // result of 0 means the source compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler.run(null, null, null,
      "-cp", System.getProperty("java.class.path"), "-d", classes.toString, source.toString))
    val out = new JarOutputStream(new FileOutputStream(project.resolve("model/lib/userlib/shop.jar").toFile))
    Files.walk(classes).iterator().asScala.filter(Files.isRegularFile(_)).foreach { file =>
      // Entry names use forward slashes as jar paths require, even where the file system separates
      // with backslashes.
      out.putNextEntry(new ZipEntry(classes.relativize(file).toString.replace('\\', '/')))
      out.write(Files.readAllBytes(file))
      out.closeEntry()
    }
    // Closing writes the jar's central directory, without which the jar can't be read.
    out.close()
    project
  }

  @Test
  def executeActionRunsTheMicroflowAndAnswersItsResultOrItsError(): Unit = {
    val shop = new Shop
    val clerk = shop.session("Clerk")
    // The Java action's return value comes back as actionResult.
    val (status, answer) = shop.send(clerk, "executeaction", """{"actionName": "Shop.Hello"}""")
    assertEquals((200, "Hello"), (status, answer.getJSONObject("result").getString("actionResult")))

    // A missing microflow and a role without access both answer 560, while an unknown client
    // action answers 400.
    assertEquals((560, "User 'ann-Clerk' attempted to execute the microflow with action name 'Shop.Nope', which does not exist."),
      message(shop.send(clerk, "executeaction", """{"actionName": "Shop.Nope"}""")))
    assertEquals((560, "Executing action failed for security reasons: Shop.Hello"),
      message(shop.send(shop.session("Manager"), "executeaction", """{"actionName": "Shop.Hello"}""")))
    assertEquals((400, "Unknown action 'nope'"), message(shop.send(clerk, "nope")))

    // Pending data validations live on a context that no request hands over, so the action is run directly.
    val pending = new ClientContext(shop.component.sessionManager().getSessionById(UUID.fromString(clerk)), true)
    // One pending validation, on object 42.
    pending.getDataValidationList.add(DataValidation(42L))
    val action = new ExecuteActionAction(shop.component.core(), shop.component, shop.webUI)
    action.setContext(pending)
    // One of the given guids, 42, has a pending validation, so the answer is result 551 with no
    // actionResult.
    assertEquals(Map("result" -> 551), action.execute(new JSONObject("""{"actionName": "Shop.Hello", "validationGuids": ["7", "42"]}""")))
  }

  @Test
  def aRequestWithoutSessionIsRefusedUnlessGuestsMayLogInWhereTheLicenceRefusesTheGuestSession(): Unit = {
    val shop = new Shop
    // No cookie gives 401, and a cookie without a live session gives 460.
    assertEquals((401, "The request has no session"), message(shop.send(null, "executeaction", """{"actionName": "Shop.Hello"}""")))
    assertEquals((460, "The session has ended"), message(shop.send(UUID.randomUUID().toString, "executeaction", """{"actionName": "Shop.Hello"}""")))

    // With guest login on, a request without a session tries a guest session named Anonymous_ plus
    // a suffix, which the licence refuses with 560.
    val (status, answer) = new Shop("EnableGuestLogin" -> "true").send(null, "executeaction", """{"actionName": "Shop.Hello"}""")
    assertEquals(560, status)
    assertTrue(answer.getString("message").startsWith("No valid licence: no session for Anonymous_"), answer.toString)
  }

  @Test
  def exportOfTheGridAnswersTheDownloadOfItsFileOnTheRequestOfTheSameSessionWithTheSameAsyncId(): Unit = {
    val shop = new Shop
    // Sale 7 is paid and sale 8 is not: clerks read both, while managers read only 8 through their
    // XPath constraint.
    shop.order(7, "1234.5", paid = true, "Open")
    shop.order(8, "10", paid = false, "Open")
    val (clerk, manager) = (shop.session("Clerk"), shop.session("Manager"))
    // Both sessions use async id 5, and results are kept per session, so the two exports don't
    // mix.
    val params = s"""{"gridId": "$grid", "buttonId": "$button", "asyncId": 5, "xpath": "//Shop.Sale", "sort": [["Number", "asc"]]}"""
    // Both sessions export with the same async id and ask for their results in turns.
    val answers = Seq(clerk, manager).map { session =>
      // The first request starts the export, and the second answer may still say running.
      assertEquals(200, shop.send(session, "export", params)._1)
      session -> shop.send(session, "export", params)._2
    }.toMap
    val results = answers.map { case (session, first) =>
      var answer = first
      // Polls every 50 ms until running is false or missing, since optBoolean gives false for a
      // missing key.
      while (answer.optBoolean("running")) {
        Thread.sleep(50)
        answer = shop.send(session, "export", params)._2
      }
      val document = answer.getJSONObject("result").getString("mxobject")
      val download = answer.getJSONArray("feedback").getJSONObject(0)
      assertEquals(("download", document, false), (download.getString("type"), download.getString("fileDocument"), download.getBoolean("showInBrowser")))
      // Once its result has been answered, the session has no stored async action left.
      assertTrue(shop.webUI.getStoredAsyncActions(UUID.fromString(session)).isEmpty)
      session -> document
    }
    assertNotEquals(results(clerk), results(manager))

    // Each export is its session's to fetch, with the rows that session may read.
    assertEquals(404, shop.call(FileRequestHandler.PATH, manager, parameters = Map("guid" -> results(clerk)))._1)
    // Fields use the button's ; delimiter, a space as group separator and a comma as decimal
    // separator, with the column's two decimals, plus the Yes text and the enum caption; so 1234.5
    // becomes 1 234,50.
    val (open7, open8) = ("\"7\";\"1 234,50\";\"Yes\";\"Open order\"", "\"8\";\"10,00\";\"No\";\"Open order\"")
    for ((session, rows) <- Seq(clerk -> Seq(open7, open8), manager -> Seq(open8))) {
      val (fetched, _, csv) = shop.call(FileRequestHandler.PATH, session, parameters = Map("guid" -> results(session)))
      // drop(1) skips the header line.
      assertEquals((200, rows), (fetched, new String(csv, UTF_8).linesIterator.drop(1).toSeq))
    }
    // The exports' file documents are deleted after their downloads, with their stored files.
    val core = shop.component.core()
    // Neither file document can be retrieved any more.
    results.values.foreach(document => assertNull(core.retrieveId(shop.sudo, core.createDravivoIdentifier(document.toLong))))
    assertEquals(0, shop.runtime.getConfiguration.getUploadedFilesPath.list().length)
  }

  @Test
  def aLoginRefusesAndCountsAWrongPasswordAndTakesOverTheGuestSessionUntilLogout(): Unit = {
    val shop = new Shop
    shop.user("alice", "Clerk", "secret")
    // The guest user's session is the one the login may take over.
    val guest = shop.session(User.createGuestUser(shop.component, null))
    def login(session: String, password: String): (Int, Map[String, String], Array[Byte]) =
      shop.call(LoginRequestHandler.LOGIN_PATH, session, s"""{"username": "alice", "password": "$password"}""".getBytes(UTF_8))
    val failed = login(guest, "wrong")
    assertEquals((401, "The user name or password is incorrect"), (failed._1, new JSONObject(new String(failed._3, UTF_8)).getString("message")))
    // The wrong password is counted once on the stored user.
    assertEquals(1, User.findUser(shop.component, shop.sudo, "alice").get.getFailedLogins)
    // Without a guest session to take over, a new session is made, which the licence refuses.
    val refused = login(null, "secret")
    assertEquals((560, "No valid licence: no session for alice"), (refused._1, new JSONObject(new String(refused._3, UTF_8)).getString("message")))

    val (status, cookies, _) = login(guest, "secret")
    val session = cookies(ClientRequestHandler.SESSION_COOKIE)
    assertEquals(200, status)
    // The login answers with a new session cookie rather than reusing the guest's id.
    assertNotEquals(guest, session)
    assertEquals("Hello", shop.send(session, "executeaction", """{"actionName": "Shop.Hello"}""")._2.getJSONObject("result").getString("actionResult"))

    assertEquals(200, shop.call(LoginRequestHandler.LOGOUT_PATH, session)._1)
    // After logout, the old session id answers 460.
    assertEquals((460, "The session has ended"), message(shop.send(session, "executeaction", """{"actionName": "Shop.Hello"}""")))
  }

  @Test
  def anUploadedImageIsStoredWithItsThumbnailDownloadedAndDeletedWithItsFiles(): Unit = {
    val shop = new Shop
    val core = shop.component.core()
    val photo = core.instantiate(shop.sudo, "Shop.Photo")
    core.commit(shop.sudo, photo)
    // The photo's numeric id, written as a decimal string, is the guid parameter.
    val guid = photo.getId.toLong.toString
    val out = new ByteArrayOutputStream
    // A blank 40 by 20 PNG serves as the upload's bytes.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out)
    val clerk = shop.session("Clerk")
    // A thumbnail 10 wide keeps the image's proportions.
    assertEquals(200, shop.call(FileRequestHandler.PATH, clerk, out.toByteArray, Map("guid" -> guid, "width" -> "10"), "photo.png")._1)

    // Without thumb, the download gives back the uploaded bytes unchanged.
    assertArrayEquals(out.toByteArray, shop.call(FileRequestHandler.PATH, clerk, parameters = Map("guid" -> guid))._3)
    val thumbnail = ImageIO.read(new ByteArrayInputStream(shop.call(FileRequestHandler.PATH, clerk, parameters = Map("guid" -> guid, "thumb" -> "true"))._3))
    assertEquals((10, 5), (thumbnail.getWidth, thumbnail.getHeight))
    val files = shop.runtime.getConfiguration.getUploadedFilesPath
    // There are two stored files: the image and its thumbnail.
    assertEquals(2, files.list().length)
    core.delete(shop.sudo, core.retrieveId(shop.sudo, photo.getId))
    // Deleting the photo removes both files.
    assertEquals(0, files.list().length)
  }

  @Test
  def reportRequestsAnswerTheParameterValuesTheRolesMayUseAndTheSeriesForGivenValues(): Unit = {
    val shop = new Shop
    shop.order(7, "10", paid = true, "Open")
    shop.order(8, "20", paid = true, "Open")
    shop.order(9, "40", paid = false, "Open")
    val clerk = shop.session("Clerk")
    val (status, answer) = shop.send(clerk, "report_retrieveparams", s"""{"reportid": "$report"}""")
    assertEquals(200, status)
    // Status offers only Open with its caption, since Closed is disabled, and Paid offers only
    // true.
    assertEquals("""{"Status":[["Open","Open order"]],"Paid":["true"]}""", answer.getJSONObject("result").toString)
    // Managers have no access entry on the data set, so they get 560.
    assertEquals(560, shop.send(shop.session("Manager"), "report_retrieveparams", s"""{"reportid": "$report"}""")._1)

    val data = shop.send(clerk, "report_retrievedata", s"""{"reportid": "$report", "parameters": {"Status": "Open", "Paid": "true"}}""")._2
    // Series are columns: Number is 7, 8 and then the aggregate caption, and Total is 10, 20 and
    // then their average 15; sale 9 drops out under Paid = true.
    assertEquals("""[["7","8","Average"],["10","20","15"]]""", data.getJSONObject("result").getJSONArray("series").toString)
    // Row index 2 of the series is the aggregate row.
    assertEquals("[2]", data.getJSONObject("result").getJSONArray("aggregateRows").toString)
  }

  @Test
  def withoutSecurityANumberOrDateParameterWithoutConstraintsTakesAnyValue(): Unit = {
    // Security is off, and two parameters with no constraints are added after Paid; this is done
    // before the Shop because Shop reads model as it starts.
    model = model.replace("CHECKEVERYTHING", "CHECKNOTHING").replace(""""ParameterType": "Boolean"}""",
      """"ParameterType": "Boolean"}, {"Name": "Least", "ParameterType": "Decimal"}, {"Name": "Since", "ParameterType": "DateTime"}""")
    val shop = new Shop
    val (status, answer) = shop.send(shop.session("Clerk"), "report_retrieveparams", s"""{"reportid": "$report"}""")
    val result = answer.getJSONObject("result")
    // The Decimal parameter answers under values and the DateTime one directly, each as a single
    // null-to-null range taking any value.
    assertEquals((200, "[[null,null]]", "[[null,null]]"),
      (status, result.getJSONObject("Least").getJSONArray("values").toString, result.getJSONArray("Since").toString))
  }

  @Test
  def reportsAreBuiltFromTheDataSetsOfTheModel(): Unit = {
    val register = new Shop().webUI.getReportRegister
    val table = register.getReport(UUID.fromString(report))
    assertEquals("OrderTable", table.getTitle)
    // Total has Width 0 and comes out invisible, while Number keeps its default width.
    assertEquals(List("Number" -> true, "Total" -> false), table.getSeriesDefinitions.asScala.map(d => d.getColumnName -> d.isVisible).toList)
    assertEquals(List(java.lang.Boolean.FALSE, java.lang.Boolean.TRUE), table.getAggregateActions.get(0).getApplicablePerColumn.asScala.toList)
    val status = table.getOQLQuery.getParameterInfo("Status")
    // The enum keys list every value of the enumeration, whatever role asks.
    assertEquals(Set("Open", "Closed").asJava, status.getEnumParameterInfoKeys)
    assertTrue(status.hasUserRoleAccess(Set("Clerk").asJava))
    assertFalse(status.hasUserRoleAccess(Set("Manager").asJava))
    // The chart's MONTHNAME format comes through as DateTimeFormat.MONTH_NAME.
    assertEquals(DateTimeFormat.MONTH_NAME, register.getReport(UUID.fromString(chart)).getSeriesDefinitions.get(1).getFormat)
  }

  @Test
  def exportFormatsTheGridColumnsOfAnObject(): Unit = {
    val shop = new Shop
    val order = shop.order(7, "1234.5", paid = true, "Open")
    // These are the same settings as the grid's export button, built directly instead of through
    // forButton.
    val csv = ExportInformation(100, ExportAction.ExportFormat.CSV, ";", false, false, false, " ", ",")
    val formatter = new ExportDataFormatter(shop.sudo, shop.component.core(), shop.webUI.getModelStore, csv)
    val values = formatter.getRowValues(shop.webUI.getGrid(UUID.fromString(grid)).asInstanceOf[ModelColumnGrid], order, false).asScala
    assertEquals(List("7", "1 234,50", "Yes", "Open order"), values.map(_.getValue).toList)
    // The integer and decimal columns count as numerical, while the Yes text and the enum caption
    // don't.
    assertEquals(List(true, true, false, false), values.map(_.isNumericalValue).toList)
  }

  /**
   * Pairs the status with the message field so both can be compared in one assertEquals.
   */
  private def message(answer: (Int, JSONObject)): (Int, String) = (answer._1, answer._2.getString("message"))
}
