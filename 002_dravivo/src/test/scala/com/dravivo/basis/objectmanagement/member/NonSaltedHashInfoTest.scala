/*
 * Checks unsalted hashes. Prefixed and bare stored values verify only their exact plain text, and
 * a hash made from plain text verifies it. A stored value that is not a recognised hash is refused
 * with IllegalArgumentException.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.model.HashAlgorithmType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NonSaltedHashInfoTest {

  @Test
  def legacyHashesVerifyAndRefuse(): Unit = {
    val prefixed = NonSaltedHashInfo.createByHashedValue("{MD5}X03MO1qnZdYdgyfeuILPmQ==")
    assertTrue(prefixed.verify("password"))
    assertFalse(prefixed.verify("Password"))

    // A value with no braced prefix still verifies. The trailing-space case shows the plain text
    // is not trimmed.
    val bareSha1 = NonSaltedHashInfo.createByHashedValue("W6ph5Mm5Pz8GgiULbPgzG37mj9g=")
    assertTrue(bareSha1.verify("password"))
    assertFalse(bareSha1.verify("password "))

    val made = NonSaltedHashInfo.createByUnhashedValue("password", HashAlgorithmType.SHA256)
    assertTrue(made.verify("password"))
    assertTrue(NonSaltedHashInfo.createByHashedValue("{SHA256}XohImNooBHFR0OVvjcYpJ3NgPQ1qq73WKhHvch0VQtg=").verify("password"))

    assertThrows(classOf[IllegalArgumentException], () => NonSaltedHashInfo.createByHashedValue("c2hvcnQ="))
  }
}
