/*
 * Checks the spray-json format that turns background microflow arguments into JSON and back, on a
 * FileRuntime that supplies the core and a system context. Every primitive kind, nulls, an
 * enumeration with its enum name and a committed object must survive write, print, parse and read.
 * An unsupported or unknown type, a missing type field, a foreign value and an uncommitted object
 * are each refused with an exception.
 */
package com.dravivo.modules.queue

import java.util.Date

import com.dravivo.filedocumentprocessor.internal.FileRuntime
import com.dravivo.modules.queue.MicroflowArgumentJsonProtocol.MicroflowArgumentJsonFormat
import com.dravivo.modules.queue.Task.MicroflowArgument
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class MicroflowArgumentJsonProtocolTest {
  /**
   * Each test instance starts its own runtime on its own in-memory database, and the import brings
   * its core and sudo into scope.
   */
  private val runtime = new FileRuntime
  import runtime._
  private val format = new MicroflowArgumentJsonFormat(core)

  @Test
  def eachArgumentKindRoundTrips(): Unit = {
    val document = core.instantiate(sudo, "System.FileDocument")
    // It is committed first because only committed objects may be written, as the second test
    // shows.
    core.commit(sudo, document)
    val arguments = Seq(
      MicroflowArgument(java.lang.Boolean.TRUE, DataTypeEnum.Boolean, None),
      MicroflowArgument(null, DataTypeEnum.Boolean, None),
      MicroflowArgument(Int.box(7), DataTypeEnum.Integer, None),
      MicroflowArgument(Long.box(9007199254740993L), DataTypeEnum.Long, None),
      MicroflowArgument(new java.math.BigDecimal("12.50"), DataTypeEnum.Decimal, None),
      MicroflowArgument(new Date(1700000000000L), DataTypeEnum.Datetime, None),
      MicroflowArgument("text", DataTypeEnum.String, None),
      MicroflowArgument(null, DataTypeEnum.String, None),
      MicroflowArgument("Open", DataTypeEnum.Enumeration, Some("Shop.Status")))
    for (argument <- arguments)
      // Printing and parsing in between checks the JSON text as well as the JsValue tree.
      assertEquals(argument, format.read(format.write(argument).compactPrint.parseJson))
    assertEquals("""{"type": "Enumeration", "value": "Open", "enum": "Shop.Status"}""".parseJson, format.write(arguments.last))

    val json = format.write(MicroflowArgument(document, DataTypeEnum.Object, None))
    // The object is written as its numeric id inside a JSON string and read back as an object with
    // that id.
    assertEquals(JsString(document.getId.toLong.toString), json.asJsObject.fields("value"))
    assertEquals(document.getId, format.read(json).value.asInstanceOf[IDravivoObject].getId)
  }

  @Test
  def anUnsupportedTypeOrValueIsRefused(): Unit = {
    val binary = assertThrows(classOf[DravivoRuntimeException], () => format.read("""{"type": "Binary", "value": "AA=="}""".parseJson))
    assertEquals("The mentioned type is not supported for background microflow calls. Microflow has parameter of non-primitive type Binary.", binary.getMessage)
    // An unknown type name fails with IllegalArgumentException, unlike a known but unsupported
    // type.
    assertThrows(classOf[IllegalArgumentException], () => format.read("""{"type": "Unknown type", "value": 1}""".parseJson))
    assertThrows(classOf[DravivoRuntimeException], () => format.read("""{"value": 1}""".parseJson))
    assertThrows(classOf[DravivoRuntimeException], () => format.write(MicroflowArgument(new Object, DataTypeEnum.Object, None)))
    val uncommitted = assertThrows(classOf[DravivoRuntimeException],
      () => format.write(MicroflowArgument(core.instantiate(sudo, "System.FileDocument"), DataTypeEnum.Object, None)))
    // The quoted part reads null for this object that was never committed.
    assertEquals("Only committed persistent objects can be passed to background microflow calls. (\"null\")", uncommitted.getMessage)
  }
}
