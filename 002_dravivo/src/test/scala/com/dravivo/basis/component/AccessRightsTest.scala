/*
 * Checks role rights under the CHECKEVERYTHING level on a one-module model run in a
 * SessionRuntime. A role that may create and delete notes succeeds where a read-only role gets
 * SecurityRuntimeException. A user's own language drives how the grid export formats a date, and a
 * second user with a taken name is refused. Each test creates its users through the runtime and
 * opens a context per user with sessionOf. The webUI field is filled only by the runtime's prepare
 * callback, which the grid export depends on.
 */
package com.dravivo.basis.component

import java.util.UUID

import com.dravivo.basis.session.{SessionFactoryImpl, SessionRuntime, User}
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import com.dravivo.webui.actions.client.ExportAction
import com.dravivo.webui.export.{ExportDataFormatter, ExportInformation}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.forms.ModelColumnGrid
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Under CHECKEVERYTHING, users of the roles User (who may create and delete notes) and Guest (who
 * may only read them), each in a session of their own.
 */
class AccessRightsTest {
  private val grid = "00000000-0000-0000-0000-00000000000c"
  /**
   * Stays unset until the runtime's prepare callback assigns it; the export test reads its model
   * store and grid through it.
   */
  private var webUI: WebUI = _
  /**
   * In the interpolated string, "$$" yields the literal "$" that the model's "$type" and "$id"
   * keys need. "$grid" splices the grid's id into the document so it can be looked up by UUID
   * later.
   */
  private val runtime = new SessionRuntime(allowMultipleSessions = false, security = "CHECKEVERYTHING", modules =
    s"""[{"Name": "Shop", "Entities": [{"Name": "Note", "Attributes": [{"Name": "Due", "Type": {"$$type": "DateTimeAttributeType", "LocalizeDate": false}}],
       |  "AccessRules": [{"AllowCreate": true, "AllowDelete": true, "AllowedUserRoles": ["User"], "MemberAccesses": [{"Attribute": "Shop.Note.Due", "AccessRights": "READWRITE"}]},
       |   {"AllowedUserRoles": ["Guest"], "MemberAccesses": [{"Attribute": "Shop.Note.Due", "AccessRights": "READONLY"}]}]}],
       | "Documents": [{"$$type": "ColumnGrid", "$$id": "$grid", "Entity": "Shop.Note",
       |  "Columns": [{"AttributePath": "Due", "Caption": {}, "ColumnKind": "DateTime"}]}]}]""".stripMargin,
    prepare = runtime => webUI = new WebUI(runtime))
  private val core = runtime.component.core()

  /**
   * Each call makes a new user session from a fresh SessionFactoryImpl and returns its context;
   * the core checks rights against that context's user.
   */
  private def sessionOf(user: User): IContext = new SessionFactoryImpl().createUserSession(runtime.component, user).createContext()

  @Test
  def creatingAndDeletingNeedTheRightOfARole(): Unit = {
    val (writer, guest) = (sessionOf(runtime.createUser("wim", "secret", "User")), sessionOf(runtime.createUser("gus", "secret", "Guest")))
    // The Guest rule grants no AllowCreate, so instantiation itself is refused and nothing reaches
    // a commit.
    assertThrows(classOf[SecurityRuntimeException], () => core.instantiate(guest, "Shop.Note"))
    val note = core.instantiate(writer, "Shop.Note")
    core.commit(writer, note)
    // The guest may retrieve the note, since its rule gives READONLY access, but may not delete
    // it.
    assertThrows(classOf[SecurityRuntimeException], () => core.delete(guest, core.retrieveId(guest, note.getId)))
    core.delete(writer, note)
    // Getting null through the sudo context shows the row itself is gone, not merely hidden from
    // one role.
    assertNull(core.retrieveId(runtime.sudo, note.getId))
  }

  @Test
  def aUserReadsTheirOwnLanguageAndExportsADateColumn(): Unit = {
    val sudo = runtime.sudo
    // A Language object must be committed before its id can be set on the user's
    // System.User_Language association.
    val dutch = core.instantiate(sudo, "System.Language")
    dutch.setValue(sudo, "Code", "nl_NL")
    core.commit(sudo, dutch)
    val gus = runtime.createUser("gus", "secret", "Guest")
    gus.getDravivoObject.setValue(sudo, "System.User_Language", dutch.getId)
    gus.commit()
    val note = core.instantiate(sudo, "Shop.Note")
    // Millisecond 0 is midnight of 1970-01-01 in UTC; Due has LocalizeDate false, and the export
    // is expected to print that calendar day.
    note.setValue(sudo, "Due", new java.util.Date(0L))
    core.commit(sudo, note)

    val context = sessionOf(gus)
    assertEquals("nl_NL", core.getLanguage(context).getCode)
    val csv = ExportInformation(100, ExportAction.ExportFormat.CSV, ";", false, false, false, " ", ",")
    // getRowValues returns the formatted value of one object for each grid column; the cast
    // matches the ColumnGrid document declared in the model.
    val values = new ExportDataFormatter(context, core, webUI.getModelStore, csv)
      .getRowValues(webUI.getGrid(UUID.fromString(grid)).asInstanceOf[ModelColumnGrid], core.retrieveId(context, note.getId), true)
    assertEquals("1970-01-01", values.get(0).getValue)
  }

  @Test
  def aSecondUserOfAnExistingNameIsRefused(): Unit = {
    runtime.createUser("gus", "secret", "Guest")
    // The name is taken, so the second createUser fails with the unique-constraint message
    // whatever role or password it asks for.
    val refused = assertThrows(classOf[UserException], () => runtime.createUser("gus", "other", "User"))
    assertEquals("Unique constraint violation: the value of name in table 'system$user' must be unique.", refused.getMessage)
    // The first user is still found after the refused attempt.
    assertTrue(User.findUser(runtime.component, runtime.sudo, "gus").isPresent)
  }
}
