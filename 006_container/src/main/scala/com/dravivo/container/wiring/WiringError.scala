/*
 * Defines the throwable errors raised while resolving candidates, injecting dependencies,
 * instantiating and activating components, each case class building its message from the
 * component, dependency info and cause it is given. Errors are collected in a non-empty Either via
 * WiringErrorsOr and folded into one Throwable by toThrowable. CyclicWiringDependencies computes
 * its text from the tasks by building a directed graph, finding its strongly connected components
 * and printing the shortest cycle of each. InjectionError adds a note comparing the class loaders
 * of the target and the injected instance.
 */
package com.dravivo.container.wiring

import cats.data.{EitherNel, NonEmptyList}
import cats.implicits._
import com.dravivo.container.componentregistry.{Component, ComponentInstance, DependencyInfo, InjectionTypes}
import com.dravivo.container.deployment.internal.NamedURLClassLoader
import com.dravivo.container.wiring.graph.{DirectedGraph, StronglyConnectedComponentFinder}

import java.lang.System.lineSeparator
import scala.util.control.NoStackTrace

/** Error that can be thrown when wiring. Errors may occur when resolving candidates or injecting dependencies.
  * This class itself extends Throwable so that it can be thrown as an exception.
  */
sealed abstract class WiringError(message: String, cause: Throwable) extends Throwable(message, cause) {
  /**
   * Passes a null cause, so getCause returns null for errors built with only a message.
   */
  def this(message: String) = this(message, null)
}

object WiringError {

  /**
   * A Left always holds at least one error; covariance lets a WiringErrorsOr of a subtype be used
   * where a supertype is expected.
   */
  type WiringErrorsOr[+A] = EitherNel[WiringError, A]

  /**
   * A single error is returned as-is, so callers can still match on its subtype; two or more are
   * wrapped in a stack-trace-free Throwable whose message carries the count, e.g. three errors
   * give "Wiring errors (3)".
   */
  def toThrowable(errors: NonEmptyList[WiringError]): Throwable = errors.toList match {
    case error :: Nil => error
    case l =>
      new Throwable(s"Wiring errors (${l.size})") with NoStackTrace {
        // Runs in the anonymous class initializer, so every error is attached as suppressed before
        // the wrapper is returned.
        l.foreach(this.addSuppressed)
      }
  }

  case class RequiredDependencyNotFound(component: Component, dependencyInfo: DependencyInfo)
      extends WiringError(
        s"Missing dependency. The component '${component.className}' has a required dependency to '${dependencyInfo.interface}' via '${dependencyInfo.injectType.show}', but no component of this type can be found."
      )

  case class AmbiguousDependency(
      component: Component,
      dependencyInfo: DependencyInfo,
      implementations: List[Component]
  ) extends WiringError(
        s"Found multiple implementations. The component '${component.className}' depends on at most one '${dependencyInfo.interface}' via '${dependencyInfo.injectType.show}', but multiple components of this type are defined: '${implementations
          .map(_.className)
          .mkString(",")}' (${dependencyInfo})."
      )

  case class InjectionError(
      implementation: ComponentInstance,
      component: ComponentInstance,
      dependencyInfo: DependencyInfo,
      cause: Throwable
  ) extends WiringError(
        s"Error while injecting '${implementation.instance.getClass}' into ${component.instance.getClass} using '${dependencyInfo.injectType.show}' ${classLoaderMessage(
          component.instance,
          implementation
        )}: ${cause.toString}.",
        cause
      )

  case class InvalidInjectionMethod(
      componentInstance: ComponentInstance,
      dependencyInfo: DependencyInfo,
      injectionType: InjectionTypes.InjectionType
  ) extends WiringError(
        s"Invalid injection type $injectionType for dependency $dependencyInfo component ${componentInstance.instance.getClass}"
      )

  case class ActivateMethodNotFound(component: ComponentInstance)
      extends WiringError(
        s"Cannot find activate method with name '${component.data.activateMethodName}' and no parameters on '${component.instance.getClass}'."
      )

  case class ActivationFailed(component: ComponentInstance, cause: Throwable)
      extends WiringError(
        s"Error activating '${component}'.",
        cause
      )

  case class InstantiationError(component: Component, cause: Throwable)
      extends WiringError(
        s"An error occurred while trying to instantiate '${component}'.",
        cause
      )

  case class CannotFindInstanceToActivate(
      component: Component,
      instances: List[ComponentInstance],
      candidates: List[ComponentInstance]
  ) extends WiringError(
        s"Cannot find instance of '${component}' amongst '${instances.mkString(",")}' when trying to activate it. Candidates were '${candidates
          .mkString(",")}'."
      )

  case class CannotFindInstanceToWire(
      component: Component,
      instances: List[ComponentInstance],
      candidates: List[ComponentInstance]
  ) extends WiringError(
        s"Cannot find instance of '${component}' amongst '${instances.mkString(",")}' when trying inject dependencies into it. Candidates were '${candidates
          .mkString(",")}'."
      )

  /**
   * The message is computed from tasks alone; the graph's edges come from
   * wiringTaskAdjacencyPredicate, not from the dependencies map.
   */
  case class CyclicWiringDependencies(tasks: List[WiringTask], dependencies: Map[WiringTask, List[WiringTask]])
      extends WiringError(getCyclicWiringErrorDescription(tasks))

  /**
   * Parameters and their types are each listed one per line under a tab-indented block, so
   * mismatches can be compared by position.
   */
  case class NoMatchingConstructorFound(
      component: Component,
      constructorParameters: Seq[DependencyInfo],
      constructorParametersTypes: Seq[Class[_]]
  ) extends WiringError(
        s"Could not find matching constructor for ${component.loadedClass.getCanonicalName} for constructor args: ${constructorParameters
          .mkString(
            "\n\t\t",
            "\n\t\t",
            ""
          )} \nand types: ${constructorParametersTypes.map(_.getCanonicalName).mkString("\n\t\t", "\n\t\t", "")})"
      )

  /**
   * Builds the graph, finds its strongly connected components, then renders two sections from the
   * same component list: one shortest cycle per component, and the full vertex set per component.
   */
  private def getCyclicWiringErrorDescription(tasks: List[WiringTask]): String = {

    val graph =
      DirectedGraph.apply[WiringTask](tasks)(wiringTaskAdjacencyPredicate)

    val stronglyConnectedComponents =
      new StronglyConnectedComponentFinder[WiringTask](graph).find()

    // Each cycle is printed as its tasks joined by arrows, with a blank line between components.
    val foundCyclesText = stronglyConnectedComponents
      .map(x => s"${x.findShortestCycle().mkString(" --> ")}")
      .mkString(lineSeparator * 2)

    // Lists the task values of each component joined by double colons, showing every task caught
    // in the cycle, not just the shortest path.
    val sccRepr = stronglyConnectedComponents
      .map(x => s"${x.vertices.map(_.value).mkString(" :: ")}$lineSeparator")
      .mkString(lineSeparator * 2)

    s"""
      |Unable to wire dependencies due to a cyclic wiring dependency.
      |
      | Found following cycle(s):
      |
      |   $foundCyclesText
      |
      |
      | Found the following strongly connected components:
      |
      |   $sccRepr
      |
      |
      |""".stripMargin
  }

  /**
   * Compares by the loaders' own names when both are NamedURLClassLoader, and otherwise prints the
   * loaders' string forms.
   */
  private def classLoaderMessage(instance: AnyRef, implementation: ComponentInstance): String = {
    val instanceClassloader = instance.getClass.getClassLoader
    val implementationClassloader = implementation.instance.getClass.getClassLoader
    (instanceClassloader, implementationClassloader) match {
      // Equal names count as a match even if the loader objects differ.
      case (icl: NamedURLClassLoader, dcl: NamedURLClassLoader) if icl.ourName == dcl.ourName =>
        "(classloaders match)"
      case (icl: NamedURLClassLoader, dcl: NamedURLClassLoader) =>
        s"(Warning: classloaders different: instance: ${icl.ourName}, implementation: ${dcl.ourName})"
      // Covers mixed loader types and the bootstrap loader, for which getClassLoader returns null
      // and the text shows null.
      case (icl, dcl) => s"(Warning: classloaders different: instance: ${icl}, implementation: ${dcl})"
    }
  }
}
