package com.dravivo.container.componentregistry

import com.dravivo.container.componentregistry.InjectionTypes.ConstructorParameter

/**
  * Data that describes a component that was directly extracted from the model description. This model does not have any
  * abilities to (re-)instantiate on demand and does not have a lifecycle, simply a collection of facts and constraints
  * extracted from the model description.
  */
case class ComponentData(
    className: String,
    interfaces: List[String],
    activateMethodName: Option[String],
    dependencies: List[DependencyInfo],
    eventTopics: List[String],
    init: Option[Int] = None
) {

  /**
   * Only ConstructorParameter dependencies, ordered by parameterPosition; other injection kinds
   * are dropped. Computed once per instance.
   */
  lazy val constructorParameters: List[DependencyInfo] =
    this.dependencies
      .flatMap(d =>
        d.injectType match {
          // The match result is kept next to the dependency so the position is still there for
          // sorting.
          case c @ ConstructorParameter(_) => Some((c, d))
          case _                           => None
        }
      )
      .sortBy(_._1.parameterPosition)
      .map(_._2)
}
