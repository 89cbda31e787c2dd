/*
 * Turns components into wired instances by splitting the work into tasks and running them in
 * dependency order. The tasks are injection tasks, one instantiate task and one activate task per
 * component. They are sorted so each task runs after the ones it depends on. An immutable instance
 * list, seeded with the prebuilt event processor, is then threaded through them.
 */
package com.dravivo.container.wiring

import cats.data.NonEmptyList
import cats.implicits._
import com.dravivo.container.componentregistry.{Component, ComponentInstance}
import com.dravivo.container.logging.Logging
import com.dravivo.container.wiring.WiringError.WiringErrorsOr

import scala.annotation.tailrec

object Wiring extends Logging {

  def wireRuntime(eventProcessor: ComponentInstance, components: List[Component]): Either[Throwable, List[ComponentInstance]] =
    doWireRuntime(eventProcessor, components).left.map(WiringError.toThrowable)

  private[wiring] def doWireRuntime(eventProcessor: ComponentInstance,
                                    components: List[Component]): WiringErrorsOr[List[ComponentInstance]] = {
    // The event processor is offered to injection tasks as a dependency candidate but gets no
    // instantiate or activate task; its existing instance seeds the list instead.
    val eventProcessorComponent = Component(eventProcessor.data, eventProcessor.instance.getClass)

    for {
      // Merges every component's injection task list into one list; if any component fails here,
      // the whole wiring fails.
      injectTasks <- components
        .map(InjectDependencyTask.all(_, eventProcessorComponent :: components))
        .combineAll
      activateTasks    = components.map(new ActivateTask(_))
      instantiateTasks = components.map(new InstantiateTask(_))
      tasks            = instantiateTasks ++ injectTasks ++ activateTasks
      tasksInExecutionOrder <- determineExecutionOrder(tasks)
      instances             <- executeTasks(tasksInExecutionOrder, List(eventProcessor))
    } yield instances
  }

  private def determineExecutionOrder(tasks: List[WiringTask]): WiringErrorsOr[List[WiringTask]] = {
    val dependencies = tasks.map(task => task -> tasks.filter(otherTask => task.dependsOn(otherTask))).toMap

    def executionOrder(toExecute: List[WiringTask],
                       inExecutionOrder: List[WiringTask] = List.empty): WiringErrorsOr[List[WiringTask]] =
      if (toExecute.isEmpty) {
        Right(inExecutionOrder)
      } else {
        val executableTasks =
          // Tasks are ordered in rounds: a task is ready once all its dependencies are already
          // placed. For example, instantiate A and instantiate B go in round one, and injecting B
          // into A goes in round two.
          toExecute.filter(dependencies(_).forall(inExecutionOrder.contains))
        if (executableTasks.isEmpty) {
          // Tasks remain but none is ready, so the rest depend on each other in a cycle; the
          // leftover tasks and the full dependency map are reported.
          Left(NonEmptyList.one(WiringError.CyclicWiringDependencies(toExecute, dependencies)))
        } else {
          executionOrder(toExecute.diff(executableTasks), inExecutionOrder ::: executableTasks)
        }

      }

    executionOrder(tasks)
  }

  @tailrec
  private def executeTasks(tasks: List[WiringTask],
                           instances: List[ComponentInstance]): WiringErrorsOr[List[ComponentInstance]] = {
    tasks match {
      case Nil => Right(instances)
      case head :: tail =>
        // The first failing task stops execution and its error is returned as is.
        head.execute(instances) match {
          case Left(error)         => Left(error)
          case Right(newInstances) => executeTasks(tail, newInstances)
        }
    }
  }
}
