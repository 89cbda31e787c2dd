/*
 * Checks that only the SkipLocksIfPossible mode skips locks and that the ReadAccess mask is a
 * single bit.
 */
package com.dravivo.basis.connectionbus.requests.types

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GetRequestTest {

  @Test
  def onlySkipLocksIfPossibleSkipsLocksAndReadAccessIsOneBit(): Unit = {
    assertTrue(GetRequest.SkipLocksIfPossible.skipsLocksIfPossible())
    assertFalse(GetRequest.NoLocking.skipsLocksIfPossible())
    // InternalGetRequest tests the rights with (rights & ReadAccess) == ReadAccess.
    assertEquals(1, Integer.bitCount(GetRequest.ReadAccess))
  }
}
