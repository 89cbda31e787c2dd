/*
 * Starts a runtime twice on one built-in HSQLDB database with a model declaring three user roles
 * and a default language. After each start it checks that the roles, the language and the
 * administrator account exist once each and carry the model's grants. The second pass shows the
 * start adds nothing where the database already has these.
 */
package com.dravivo.basis.component

import java.nio.file.Files

import com.dravivo.basis.session.User
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class UserRolesAtStartTest {
  private val model =
    """{"Security": {"SecurityLevel": "CHECKEVERYTHING", "UserRoles": [{"Name": "Administrator", "IsSystemAdministrator": true,
      |  "GrantableRoles": ["User"]}, {"Name": "User"}, {"Name": "Guest"}]}, "Settings": {"DefaultLanguage": "nl_NL"}}""".stripMargin

  @Test
  def theStartMakesTheModelsUserRolesItsLanguageAndTheAdministratorWhereTheDatabaseLacksThem(): Unit = {
    val (project, settings) = (Files.createTempDirectory("project"),
      Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "app", "BuiltInDatabasePath" -> Files.createTempDirectory("database").toString))
    // The same project and database path on both passes, so the second start meets what the first
    // one made.
    for (_ <- 1 to 2) {
      // licensedBus replaces the licence check from the first initialize on, before the start
      // makes the roles, the language and the administrator.
      val runtime = RuntimeWithBus.start(model, settings, project, bus = RuntimeWithBus.licensedBus())
      val component = runtime.getMainComponent
      val context = component.core().createSystemContext()
      def names(xpath: String, member: String): Seq[String] =
        component.core().createXPathQuery(xpath).execute(context).asScala.toSeq.map(_.getValue[String](context, member))
      // Sorted, since the query's order isn't fixed; the three names appear once each on both
      // passes.
      assertEquals(Seq("Administrator", "Guest", "User"), names("//System.UserRole", "Name").sorted)
      assertEquals(Seq("nl_NL"), names("//System.Language", "Code"))
      assertEquals("nl_NL", component.core().getLanguage(context).getCode)

      // The roles come from the session manager: the administrator's role grants User; it has no password to log in with.
      val admin = User.findUser(component, context, "MxAdmin").get
      assertEquals((Set("Administrator"), Set("User")), (admin.getUserRoleNames.asScala, admin.getGrantableRoleNames.asScala))
      // An empty password is not accepted.
      assertFalse(admin.verifyPassword(""))
      val guest = User.createGuestUser(component, null)
      // A guest user gets the Guest role and the model's default language, nl_NL.
      assertEquals((Set("Guest"), "nl_NL"), (guest.getUserRoleNames.asScala, guest.getLanguage.getCode))
      runtime.shutdown()
    }
  }
}
