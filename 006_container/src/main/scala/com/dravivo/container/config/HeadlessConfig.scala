/*
 * Bundles a sequence of URLs with a ClassLoader as an immutable Config value.
 */
package com.dravivo.container.config

import java.net.URL

final case class HeadlessConfig(urls: Seq[URL], classloader: ClassLoader) extends Config
