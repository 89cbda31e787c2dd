/*
 * Splits the java.class.path property on the platform path separator and turns each entry into a
 * file URL, made absolute by toUri.
 */
package com.dravivo.container.util

import java.net.URL
import java.nio.file.Paths

object Classpath {

  private val pathSeparator = sys.props("path.separator")

  private def getClasspathItems: Seq[String] = {
    sys.props("java.class.path").split(pathSeparator).toIndexedSeq
  }

  def getClasspathURLs: Seq[URL] = {
    getClasspathItems map pathToUrl
  }

  private def pathToUrl: String => URL = {
    Paths.get(_).toUri.toURL
  }

}
