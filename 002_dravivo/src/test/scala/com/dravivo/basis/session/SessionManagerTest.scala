/*
 * Runs the session manager on a SessionRuntime. A login the licence refuses leaves the cache
 * empty. A login reuses the cached anonymous session under a new id, with the user's roles, and
 * the guest user is removed. A second login ends the first session unless the model allows
 * several. The last test runs every combination of stored or in-memory sessions with the allowed
 * flag.
 */
package com.dravivo.basis.session

import com.dravivo.core.CoreRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SessionManagerTest {

  @Test
  def loginIsRefusedByTheLicence(): Unit = {
    // With stored sessions, the user's earlier sessions are first looked up in the database.
    val runtime = new SessionRuntime(allowMultipleSessions = false, persistent = true)
    val alice = runtime.createUser("alice", "secret", "User")
    // The anonymous id is null. The refusal is a CoreRuntimeException whose message names the
    // user.
    val refused = assertThrows(classOf[CoreRuntimeException], () => runtime.manager.initializeSession(alice, null))
    assertEquals("No valid licence: no session for alice", refused.getMessage)
    assertTrue(runtime.manager.getCachedSessions.isEmpty)
  }

  @Test
  def loginTurnsTheAnonymousSessionIntoTheUsersSessionWithItsRoles(): Unit = {
    val runtime = new SessionRuntime(allowMultipleSessions = false)
    val alice = runtime.createUser("alice", "secret", "Admin")
    val anonymous = runtime.anonymousSession()
    val (anonymousId, guestName) = (anonymous.getId, anonymous.getUserName)
    assertEquals(1, runtime.manager.getConcurrentUserCount(true))

    val session = runtime.manager.initializeSession(alice, anonymousId.toString)
    // The same session object is returned under a new id, and the old id no longer finds it.
    assertSame(anonymous, session)
    assertNotEquals(anonymousId, session.getId)
    assertSame(session, runtime.manager.getSessionById(session.getId))
    assertNull(runtime.manager.getSessionById(anonymousId))
    assertEquals(Set("Admin"), session.getUserRolesNames.asScala)
    // Grantable roles come from Admin's System.grantableRoles, which SessionRuntime sets to User.
    assertEquals(Set("User"), session.getGrantableRoleNames.asScala)
    assertEquals(alice.getId, session.getDravivoObject.getValue(runtime.sudo, "System.Session_User"))
    // The guest user made for the anonymous session no longer exists after login.
    assertTrue(User.findUser(runtime.component, runtime.sudo, guestName).isEmpty)
    // The counts move from one anonymous session to one named user: false gives 1 and true gives
    // 0.
    assertEquals((1, 0), (runtime.manager.getConcurrentUserCount(false), runtime.manager.getConcurrentUserCount(true)))
    assertEquals("Admin", runtime.manager.getUserRole("Admin").getValue[String](runtime.sudo, "Name"))
    // An unknown role name throws rather than returning null.
    assertThrows(classOf[CoreRuntimeException], () => runtime.manager.getUserRole("Owner"))
  }

  @Test
  def aSecondLoginKillsTheFirstUnlessMultipleSessionsAreAllowed(): Unit = {
    // Stored sessions run under CHECKEVERYTHING: the system session's work passes the member checks.
    for ((persistent, security) <- Seq((false, "CHECKNOTHING"), (true, "CHECKEVERYTHING")); allowed <- Seq(false, true)) {
      val runtime = new SessionRuntime(allowed, persistent, security)
      val alice = runtime.createUser("alice", "secret", "User")
      val first = runtime.manager.initializeSession(alice, runtime.anonymousSession().getId.toString)
      val second = runtime.manager.initializeSession(alice, runtime.anonymousSession().getId.toString)
      assertSame(second, runtime.manager.getSessionById(second.getId))
      // When several sessions are allowed, the first stays findable. Otherwise it is gone and
      // marked as killed.
      assertEquals(allowed, runtime.manager.getSessionById(first.getId) != null)
      assertEquals(!allowed, runtime.manager.isKilledSession(first.getId))
    }
  }
}
