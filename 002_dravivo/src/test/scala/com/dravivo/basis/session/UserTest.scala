package com.dravivo.basis.session

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UserTest {

  /**
   * A login handler's steps: a wrong password counts as a failed login, and the third blocks the
   * account; a successful login resets the count.
   */
  @Test
  def aPasswordVerifiesAndAWrongOneCountsAsAFailedLogin(): Unit = {
    val runtime = new SessionRuntime(allowMultipleSessions = false)
    runtime.createUser("alice", "secret", "Admin")
    val stored = User.findUser(runtime.component, runtime.sudo, "alice").get
    assertTrue(stored.verifyPassword("secret"))
    assertTrue(stored.isAdmin)

    for (attempt <- 1 to 3) {
      assertFalse(stored.verifyPassword("Secret"))
      stored.loginFailed(3, true)
      assertEquals((attempt, attempt == 3), (stored.getFailedLogins.intValue, stored.isBlocked.booleanValue))
    }
    stored.loginSuccessful(true)
    val reread = User.findUser(runtime.component, runtime.sudo, "alice").get
    assertEquals(0, reread.getFailedLogins)
    assertNotNull(reread.getDravivoObject.getValue(runtime.sudo, "LastLogin"))
  }
}
