/*
 * Runs a component's activate method on its one matching instance, and orders itself after that
 * component's instantiation, its required injections, and activation of components providing
 * interfaces it requires.
 */
package com.dravivo.container.wiring

import cats.implicits._
import com.dravivo.container.componentregistry.{Component, ComponentInstance}
import com.dravivo.container.wiring.WiringError.{ActivateMethodNotFound, ActivationFailed, CannotFindInstanceToActivate}

case class ActivateTask(component: Component) extends WiringTask {

  override def execute(instances: List[ComponentInstance]): WiringError.WiringErrorsOr[List[ComponentInstance]] = {
    // Instances match by class name; exactly one must match, so zero or several yield
    // CannotFindInstanceToActivate.
    val foundComponents = instances.filter(_.data.className == component.data.className)
    foundComponents match {
      // On success the instance list is passed on unchanged.
      case instance :: Nil => activate(instance).map(_ => instances).toEitherNel
      case _ => CannotFindInstanceToActivate(component, instances, foundComponents).asLeft[List[ComponentInstance]].toEitherNel
    }
  }

  override def dependsOn(otherTask: WiringTask): Boolean = otherTask match {
    case InstantiateTask(`component`) => true
    // Optional injections need not finish before activation.
    case InjectDependencyTask(`component`, dependencyInfo) => !dependencyInfo.optional
    // Waits for any activation whose component provides an interface that this component requires.
    case task:ActivateTask =>
      component.data.dependencies
      .exists { d => !d.optional && task.component.data.interfaces.contains(d.interface) }
    case _ => false
  }

  /**
   * For example, "a.b.Foo" renders as "Activate(Foo)".
   */
  override def toString = s"Activate(${component.data.className.split('.').last})"

  private def activate(component: ComponentInstance): Either[WiringError, Unit] = component.activateMethod match {
    case Some(activateMethod) =>
      // Non-fatal exceptions from the invocation become ActivationFailed.
      Either
        .catchNonFatal[Unit](activateMethod.invoke(component.instance))
        .leftMap(e => ActivationFailed(component, e))
    // With no activate method name configured, there is nothing to run.
    case None if component.data.activateMethodName.isEmpty =>
      ().asRight
    case None =>
      ActivateMethodNotFound(component).asLeft
  }

}
