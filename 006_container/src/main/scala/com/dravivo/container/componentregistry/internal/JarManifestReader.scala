/*
 * Lists the URLs of a URL-based class loader and reads one main manifest attribute from a jar at a
 * given URL. The attribute name comes first, so it can be partially applied and mapped over those
 * URLs.
 */
package com.dravivo.container.componentregistry.internal

import java.io.File
import java.net.{URL, URLClassLoader}
import java.util.jar.JarFile

private class JarManifestReader(classLoader: ClassLoader) {

  def getURLs: List[URL] = {
    classLoader match {
      case cl: URLClassLoader =>
        cl.getURLs.toList
      // Any other loader type fails, since it has no URL list to expose.
      case cl =>
        throw new IllegalArgumentException("Unsupported classloader type: " + cl.getClass.getName)
    }
  }

  def readManifestAttribute(attrName: String)(jarURL: URL): Option[(URL, String)] = {
    val file = new File(jarURL.toURI)
    // Directories and missing paths yield None without opening anything.
    if (file.isDirectory || !file.exists()) {
      None
    } else {
      val jarFile = new JarFile(file)
      try {
        val mf: java.util.jar.Manifest = jarFile .getManifest
        // a jar without a manifest has no attributes
        val value = if (mf == null) null else mf.getMainAttributes.getValue(attrName)
        value match {
          case null => None
          case _ =>
            Some((jarURL, value))
        }
      } finally {
        jarFile.close()
      }
    }
  }
}
