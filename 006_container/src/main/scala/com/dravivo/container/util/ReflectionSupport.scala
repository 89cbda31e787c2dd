/*
 * Adds an unchecked cast to any value, and erased type arguments are not checked here.
 */
package com.dravivo.container.util

private[container] object ReflectionSupport {
  implicit class AnyOps(val any: Any) {
    def asInstanceOfAfterReflection[T]: T = any.asInstanceOf[T]
  }
}
