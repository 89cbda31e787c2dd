/*
 * ExportInformation carries the settings one grid export runs with. forButton looks for the export
 * button with the given id among the grid's export buttons and copies its settings across field by
 * field.
 */
package com.dravivo.webui.export

import java.util.UUID

import com.dravivo.webui.actions.client.ExportAction
import com.dravivo.webui.model.forms.{ModelColumnGrid, ModelGridExportButton}

import scala.jdk.CollectionConverters._

/**
 * The settings of an export button of a grid.
 */
case class ExportInformation(maxNumberOfRows: Long, exportFormat: ExportAction.ExportFormat, delimiter: String,
                             generateExcelHint: Boolean, useExcelDateType: Boolean, useGridDateFormat: Boolean,
                             groupSeparator: String, decimalSeparator: String)

object ExportInformation {
  def forButton(grid: ModelColumnGrid, buttonId: UUID): ExportInformation = {
    // An unknown id, or the id of a button of another kind, throws IllegalArgumentException naming
    // both the grid and the button.
    val button = grid.getButtons(classOf[ModelGridExportButton]).asScala.find(_.getId == buttonId)
      .getOrElse(throw new IllegalArgumentException(s"Grid ${grid.getId} has no export button $buttonId"))
    ExportInformation(button.getMaxNumberOfRows, button.getExportFormat, button.getDelimiter, button.getGenerateExcelHint,
      button.getUseExcelDateType, button.getUseGridDateFormat, button.getGroupSeparator, button.getDecimalSeparator)
  }
}
