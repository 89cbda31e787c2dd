/*
 * Builds a component from a class name by loading the class through the given class loader,
 * constructing it without arguments, and wrapping the object in data that lists only the given
 * interface, with no activate method, dependencies or event topics.
 */
package com.dravivo.container.componentregistry

import com.dravivo.container.util.ReflectionSupport._

private[container] trait ComponentSupport {

  private[container] def createComponentForClass(
      className: String,
      classLoader: ClassLoader,
      interfaceClassName: String
  ): ComponentInstance = {
    val instance = createInstance(className, classLoader)
    instanceToComponent(instance, interfaceClassName)
  }

  private def createInstance(className: String, classLoader: ClassLoader) = {
    // Requires a declared no-argument constructor; loading or construction failures are thrown to
    // the caller, not returned as values.
    classLoader.loadClass(className).getDeclaredConstructor().newInstance().asInstanceOfAfterReflection[AnyRef]
  }

  private def instanceToComponent(obj: AnyRef, interfaceClassName: String) = {

    val data = ComponentData(
      className = obj.getClass.getName,
      interfaces = List(interfaceClassName),
      activateMethodName = None,
      dependencies = List.empty,
      eventTopics = List.empty
    )

    Component.instantiate(data, obj)
  }
}
