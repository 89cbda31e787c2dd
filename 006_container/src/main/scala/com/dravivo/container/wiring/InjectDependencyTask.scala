/*
 * Wires one non-constructor dependency into an already created component instance by reflection,
 * either by calling a named method or by setting a field found on the class or its superclasses.
 * The companion's all checks each dependency of a component against the registered components,
 * reports missing required or ambiguous single dependencies, and makes one task per remaining
 * dependency. On execute, the task finds the single instance of its component, then injects every
 * instance exposing the dependency's interface and collects all failures. dependsOn puts the task
 * after the instantiation of its own component and of every component providing the interface.
 */
package com.dravivo.container.wiring

import java.lang.reflect.Field

import cats.data.{Validated, ValidatedNel}
import cats.implicits._
import com.dravivo.container.componentregistry.InjectionTypes.{Field => ComponentField, _}
import com.dravivo.container.componentregistry.{Component, ComponentInstance, DependencyInfo}
import com.dravivo.container.wiring.WiringError._

case class InjectDependencyTask(component: Component,
                                dependencyInfo: DependencyInfo) extends WiringTask {

  import InjectDependencyTask._

  override def execute(instances: List[ComponentInstance]): WiringErrorsOr[List[ComponentInstance]] = {
    // Exactly one instance of this component must be present to wire the dependency into.

    val targetsToWire: List[ComponentInstance] = instances.filter(_.data.className == this.component.data.className)

    // Zero matches and several matches both fail; two instances with the same class name also give
    // CannotFindInstanceToWire.
    val componentInstance: ValidatedNel[WiringError, ComponentInstance] = targetsToWire match {
      case singleTarget :: Nil => singleTarget.validNel
      case _ => CannotFindInstanceToWire(component, instances, targetsToWire).invalidNel
    }

    componentInstance andThen { componentInstance =>
      // Every exposing instance is injected in list order, so a field set by several
      // implementations keeps the last one; combineAll gathers every failure instead of stopping
      // at the first.
      instances.filter(_.data.interfaces.contains(dependencyInfo.interface)).map { implementation =>
        val result: Validated[Throwable, Unit] = dependencyInfo.injectType match {
          case MethodBind(methodName) => componentInstance.call(methodName, dependencyInfo.interfaceClass, implementation.instance)
          case ComponentField(name) => componentInstance.setV(name, implementation.instance)
          case invalidInjection => InvalidInjectionMethod(componentInstance, dependencyInfo, invalidInjection).invalid
        }

        result.leftMap(
          InjectionError(
            implementation,
            componentInstance,
            dependencyInfo,
            _
          )).toValidatedNel
      }.combineAll
    } map { _ =>
      // Injection changes existing objects, so on success the instance list comes back as it was.
      instances
    } toEither
  }

  override def dependsOn(otherTask: WiringTask): Boolean = otherTask match {
    case InstantiateTask(otherComponent) =>
      if (this.component == otherComponent)
      // the instance this dependency would be injected into must exist
        true
      else
      // the component this dependency refers to must be at least instantiated
        otherComponent.data.interfaces.contains(dependencyInfo.interface)

    case _ =>
      false
  }

  override def toString: String =
    s"InjectDependency(component = ${component.data.className.split('.').last}, dependency = ${dependencyInfo.interface.split('.').last})"
}

object InjectDependencyTask {

  /**
    * Derive all required dependency tasks
    *
    * A separate task is created for each component-dependency pair.
    *
    * A non-optional dependency needs at least one registered component that exposes the required interface,
    * and a dependency that is not multiple may have at most one.
    */
  def all(component: Component, allComponents: List[Component]): WiringErrorsOr[List[InjectDependencyTask]] = {

    (for {
      // Constructor parameters are left out, so only method and field injections become tasks.
      dependency <- component.data.dependencies if !dependency.injectType.isInstanceOf[ConstructorParameter]
      implementations = allComponents.filter(x => x.data.interfaces.contains(dependency.interface))
    } yield {
      // An optional dependency with no implementation still gets a task; its execute then finds
      // nothing to inject and succeeds.
      if (!dependency.optional && implementations.isEmpty) {
        RequiredDependencyNotFound(component, dependency).invalidNel
      } else if (!dependency.multiple && implementations.size > 1) {
        // Two implementations for a dependency that is not multiple are rejected here rather than
        // at injection time.
        AmbiguousDependency(component, dependency, implementations).invalidNel
      } else {
        InjectDependencyTask(component, dependency).validNel
      }
    }).sequence.toEither
  }

  implicit class Reflect(componentInstance: ComponentInstance) {

    def call(methodName: String, interfaceClass: Class[_], argument: AnyRef): Validated[Throwable, Unit] =
      // getMethod needs a public method whose parameter type is exactly interfaceClass; a lookup
      // or invoke exception becomes an invalid result.
      Either.catchNonFatal[Unit](componentInstance.instance.getClass.getMethod(methodName, interfaceClass).invoke(componentInstance.instance, argument)).toValidated

    def setV(name: String, value: Any): Validated[Throwable, Unit] = {
      // When the instance is itself a Class, that class is searched for the field; otherwise its
      // runtime class is searched.
      val klazz = componentInstance.instance match {
        case k: Class[_] => k
        case other => other.getClass
      }
      findField(klazz, name) match {
        case Some(field) =>
          Either.catchNonFatal[Unit] {
            // setAccessible lets private fields be written; any non-fatal exception from it or
            // from set is returned as invalid.
            field.setAccessible(true)
            field.set(componentInstance.instance, value)
          }.toValidated
        case None =>
          new IllegalArgumentException(s"Field '$name' is not present in '$klazz' or any of its super classes.").invalid
      }
    }

    // searches the class and then its super classes
    private def findField(klazz: Class[_], name: String): Option[Field] =
      // The recursion stops when getSuperclass yields null, which Option turns into None.
      klazz.getDeclaredFields.find(_.getName == name)
        .orElse(Option(klazz.getSuperclass).flatMap(findField(_, name)))
  }

}
