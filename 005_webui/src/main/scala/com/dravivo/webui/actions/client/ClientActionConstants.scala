package com.dravivo.webui.actions.client

/**
 * Keys of the JSON requests of the client actions and of their results.
 */
object ClientActionConstants {
  val ACTION_NAME = "actionName"
  val APPLY_TO = "applyTo"
  val GRID_ID = "gridId"
  val GUIDS = "guids"
  val ASYNC_ID = "asyncId"
  val XPATH = "xpath"
  val CONSTRAINTS = "constraints"
  val SORT = "sort"
  val BUTTON_ID = "buttonId"
  val MXOBJECT = "mxobject"
}
