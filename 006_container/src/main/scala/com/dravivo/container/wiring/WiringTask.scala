package com.dravivo.container.wiring

import com.dravivo.container.componentregistry.{Component, ComponentInstance}
import com.dravivo.container.wiring.WiringError.WiringErrorsOr

/**
  * Represents an atomized task of wiring. These atomic tasks can be executed in the correct order, to ensure that all
  * components are wired properly.
  * Each time a tasks is executed, a new immutable list of component instances is returned, with the result of the task
  * applied. This way, the [[com.dravivo.container.componentregistry.ComponentInstance]]s are immutable, but wiring
  * anyway is possible.
  */
trait WiringTask {
  val component: Component

  /**
   * Returns a new list with this task applied instead of changing the given one.
   */
  def execute(instances: List[ComponentInstance]): WiringErrorsOr[List[ComponentInstance]]
  /**
   * True means otherTask must be executed before this task.
   */
  def dependsOn(otherTask: WiringTask): Boolean
}
