package com.dravivo.container.wiring

import cats.implicits._
import com.dravivo.container.componentregistry.InjectionTypes.ConstructorParameter
import com.dravivo.container.componentregistry.{Component, ComponentInstance}
import com.dravivo.container.wiring.WiringError.WiringErrorsOr

case class InstantiateTask(component: Component) extends WiringTask {

  override def execute(instances: List[ComponentInstance]): WiringErrorsOr[List[ComponentInstance]] = {
    component.instantiate(instances).map { newInstance =>
      // Prepending adds a second instance if this task runs twice for a component, and injection
      // for that class then fails.
      newInstance :: instances
    } toEitherNel
  }

  override def dependsOn(otherTask: WiringTask): Boolean = otherTask match {
    // A constructor-injected component can only be built after every component supplying one of
    // its constructor dependencies is activated.
    case ActivateTask(otherComponent) if component.usesConstructorInjection =>

      // this component uses constructor injection
      // does the other component introduce a dependency?

      component.data.dependencies.exists {
        case dep if dep.injectType.isInstanceOf[ConstructorParameter] && otherComponent.data.interfaces.contains(dep.interface) =>
          true

        case _ =>
          // either it's not a constructor dependency
          // or the other component does not introduce the dependency implementation
          false
      }

    case _ =>
      // only construction-injected instances have dependencies on instantiation
      false
  }

  override def toString: String = {
    s"Instantiate(${component.data.className.split('.').last})"
  }

}
