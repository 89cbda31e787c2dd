package com.dravivo.webui.actions.client

/**
 * The names under which the client asks for the client actions.
 */
object ClientActionNames {
  val ExecuteAction = "executeaction"
  val Export = "export"
  val ReportRetrieveParams = "report_retrieveparams"
  val ReportRetrieveData = "report_retrievedata"
}
