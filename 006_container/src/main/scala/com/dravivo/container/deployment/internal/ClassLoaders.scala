/*
 * Gives URL class loaders a name, which also serves as their whole string form.
 */
package com.dravivo.container.deployment.internal

import java.net.{URL, URLClassLoader}

private[container] object ClassLoaders {
  trait Named {
    val name: String
  }

  case class NamedURLClassLoader(override val name: String, urls: Array[URL], parent: ClassLoader)
    extends URLClassLoader(urls, parent) with Named {
    /**
     * Only the name is printed, not the URLs or the parent.
     */
    override def toString: String = s"$name"
  }
}
