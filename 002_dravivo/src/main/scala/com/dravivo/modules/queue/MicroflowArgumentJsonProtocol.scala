/*
 * Converts microflow arguments to and from JSON objects with a "type" name, a "value" and, for
 * enumerations only, an "enum" name. Writing picks the encoding from the runtime class of the
 * value, while reading picks it from the stored type name and rebuilds a boxed Java value.
 * Persistent objects travel as their id in a string and are loaded again through the given core
 * with a system context. Unsupported types and malformed JSON raise DravivoRuntimeException.
 */
package com.dravivo.modules.queue

import java.util.Date

import com.dravivo.core.internal.ICore
import com.dravivo.modules.queue.Task.MicroflowArgument
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import spray.json.DefaultJsonProtocol._
import spray.json.{JsObject, JsValue, RootJsonFormat, _}

object MicroflowArgumentJsonProtocol {
  private object JsonKey {
    val Type = "type"
    val Value = "value"
    val Enumeration = "enum"
  }

  /**
   * Dates are stored as epoch milliseconds, so a Date whose getTime is 1000 becomes JsNumber(1000)
   * and reads back unchanged.
   */
  private implicit object DateJsonFormat extends RootJsonFormat[Date] {
    override def read(json: JsValue): Date = new Date(json.convertTo[Long])
    override def write(obj: Date): JsValue = JsNumber(obj.getTime)
  }

  /**
   * Constants travel by name, and valueOf throws on a name the enum does not declare.
   */
  private implicit object DataTypeEnumFormat extends RootJsonFormat[DataTypeEnum] {
    override def read(json: JsValue): DataTypeEnum = DataTypeEnum.valueOf(json.convertTo[String])
    override def write(obj: DataTypeEnum): JsValue = JsString(obj.name)
  }

  class MicroflowArgumentJsonFormat(core: ICore) extends RootJsonFormat[MicroflowArgument] {
    override def read(json: JsValue): MicroflowArgument = {
      json match {
        case jsObject: JsObject => {
          val value = argumentFromJson(jsObject)
          // The "enum" key is read only for the Enumeration type; if it is absent there, the
          // fields lookup throws instead of yielding None.
          val dataTypeEnum = jsObject.fields(JsonKey.Type).convertTo[DataTypeEnum]
          val enumerationName = if (dataTypeEnum == DataTypeEnum.Enumeration) {
            Some(jsObject.fields(JsonKey.Enumeration).convertTo[String])
          } else None
          MicroflowArgument(value, dataTypeEnum, enumerationName)
        }
        case _ => throw unexpectedJsonFormatException(json)
      }
    }
    override def write(obj: MicroflowArgument): JsValue = {
      // The Option adds either no pair or one, so "enum" is written only when an enumeration name
      // is set.
      val maybeEnumeration = obj.enumerationName.map(JsonKey.Enumeration -> _.toJson)
      JsObject(Map(
        JsonKey.Type -> obj.dataTypeEnum.toJson,
        JsonKey.Value -> toJson(obj.value)
      ) ++ maybeEnumeration)
    }

    private def argumentFromJson(jsObject: JsObject): AnyRef = {
      jsObject.getFields(JsonKey.Type, JsonKey.Value) match {
        case Seq(JsString(t), v: JsValue) => {
          DataTypeEnum.valueOf(t) match {
            // A JSON null gives null for every type, checked before the type cases, though the
            // type name must still be valid.
            case _ if v == JsNull => null
            case DataTypeEnum.Boolean => Boolean.box(v.convertTo[Boolean])
            case DataTypeEnum.Integer => Int.box(v.convertTo[Int])
            case DataTypeEnum.Long => Long.box(v.convertTo[Long])
            case DataTypeEnum.Decimal => v.convertTo[BigDecimal](BigDecimalJsonFormat).bigDecimal
            case DataTypeEnum.Datetime => v.convertTo[Date]
            case DataTypeEnum.String => v.convertTo[String]
            case DataTypeEnum.Enumeration => v.convertTo[String]
            // The value is the id written as a decimal string by toJson, so "123" loads the object
            // with id 123.
            case DataTypeEnum.Object => getDravivoObject(v.convertTo[String].toLong)
            case dte => throw nonPrimitiveArgumentException(s"Microflow has parameter of non-primitive type $dte.")
          }
        }
        case _ => throw unexpectedJsonFormatException(jsObject)
      }
    }

    private def getDravivoObject(guid: Long): IDravivoObject = {
      core.retrieveId(core.createSystemContext(), core.createDravivoIdentifier(guid))
    }

    private def toJson(value: AnyRef): JsValue = {
      value match {
        case null => JsNull
        // Matched before Number so the exact decimal value is kept
        case n: java.math.BigDecimal => JsNumber(n: BigDecimal)
        // Going through toString keeps every digit of a Long such as 9007199254740993, which a
        // conversion to Double would round.
        case n: Number => JsNumber(BigDecimal(n.toString))
        case s: String => s.toJson
        case b: java.lang.Boolean => b.booleanValue.toJson
        case d: Date => d.toJson
        case mo: IDravivoObject => {
          ensureObjectIsStateNormal(mo)
          mo.getId.toLong.toString.toJson
        }
        case v => throw nonPrimitiveArgumentException(s"The parameter is not a primitive: $v.")
      }
    }

    /**
     * Objects in any state but NORMAL are rejected before their id is written.
     */
    private def ensureObjectIsStateNormal(dravivoObject: IDravivoObject): Unit = {
      dravivoObject.getState match {
        case ObjectState.NORMAL => ()
        case _ => throw new DravivoRuntimeException(s"""Only committed persistent objects can be passed to background microflow calls. ("${dravivoObject.getId}")""")
      }
    }

    private def unexpectedJsonFormatException(jsValue: JsValue) = {
      new DravivoRuntimeException(s"Unexpected JSON format for parameter value: ${jsValue.compactPrint}.")
    }

    private def nonPrimitiveArgumentException(cause: String) = {
      new DravivoRuntimeException(s"The mentioned type is not supported for background microflow calls. $cause")
    }
  }
}
