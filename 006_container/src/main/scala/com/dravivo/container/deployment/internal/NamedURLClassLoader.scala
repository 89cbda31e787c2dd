/*
 * A URLClassLoader over the given URLs and parent that prints as just its name.
 */
package com.dravivo.container.deployment.internal

import java.net.{URL, URLClassLoader}

private[container] case class NamedURLClassLoader(ourName: String, urls: Array[URL], parent: ClassLoader)
  extends URLClassLoader(urls, parent) {

  override def toString(): String = s"$ourName"

}
