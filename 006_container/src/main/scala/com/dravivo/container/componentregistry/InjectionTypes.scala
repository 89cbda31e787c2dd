/*
 * A sealed set of injection kinds (method, constructor position, field, or Invalid), each rendered
 * as readable text through a cats Show instance.
 */
package com.dravivo.container.componentregistry

import cats.Show

object InjectionTypes {

  sealed trait InjectionType

  final case class MethodBind(methodName: String) extends InjectionType

  final case class ConstructorParameter(parameterPosition: Int) extends InjectionType

  final case class Field(name: String) extends InjectionType

  case object Invalid extends InjectionType

  /**
   * The match covers every case, so a new InjectionType needs a branch here;
   * ConstructorParameter(2) renders as "constructor param position : '2'".
   */
  implicit val injectionTypeShow: Show[InjectionType] = Show.show {
    case MethodBind(name) => s"bind method : '$name'"
    case ConstructorParameter(pos) => s"constructor param position : '$pos'"
    case Field(name) => s"field : '$name'"
    case Invalid => "invalid injection type"
  }

}
