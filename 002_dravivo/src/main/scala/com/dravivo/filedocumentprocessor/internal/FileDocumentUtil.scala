package com.dravivo.filedocumentprocessor.internal

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object FileDocumentUtil {

  /**
   * The key the file document's contents are stored under, None before any are stored (the key
   * attribute is then empty).
   */
  def getKey(context: IContext, fileDocument: IDravivoObject): Option[String] =
    Option(fileDocument.getValue[String](context, "__UUID__")).filter(_.nonEmpty)
}
