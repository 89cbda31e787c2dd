/*
 * Stores a 100000-byte stream in a customer's binary Photo attribute through the connection bus
 * and reads it back byte for byte. It runs on an in-memory HSQLDB runtime whose bus has the test's
 * licence check.
 */
package com.dravivo.basis.component

import java.io.ByteArrayInputStream

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BinaryFieldTest {
  @Test
  def aBinaryFieldRoundTripsAStream(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("binary")))
    val (core, bus) = (runtime.getMainComponent.core(), runtime.getConnectionBus)
    val context = core.createSystemContext()
    val customer = ShopData.fill(core, context).head
    // A repeating pattern, so a chunk lost or stored out of order changes the content.
    val bytes = Array.tabulate[Byte](100000)(i => (i % 251).toByte)
    bus.commitBinaryField(context, customer, "Photo", new ByteArrayInputStream(bytes), scala.None)
    val in = bus.retrieveBinaryField(context, customer, "Photo")
    // The stream is closed even when the comparison fails.
    try assertArrayEquals(bytes, in.readAllBytes()) finally in.close()
    runtime.shutdown()
  }
}
