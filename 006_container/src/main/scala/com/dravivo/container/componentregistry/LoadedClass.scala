/*
 * Holds a loaded class, its optional source URL and an optional ready instance, and creates the
 * instance lazily when none is supplied.
 */
package com.dravivo.container.componentregistry

import java.net.URL
import com.dravivo.container.util.ReflectionSupport.AnyOps

private[container] case class LoadedClass(klazz: Class[_], url: Option[URL], preloadedInstance: Option[Object]) {
  def getClazz: Class[_] = klazz

  /**
   * Runs on first access only; the class needs a no-argument constructor, and if construction
   * throws, the next access tries again.
   */
  lazy val singletonInstance: Object = preloadedInstance getOrElse klazz.getDeclaredConstructor().newInstance().asInstanceOfAfterReflection
}
