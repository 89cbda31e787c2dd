package com.dravivo.connectionbus.modelsynchronization.changeinfo

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel

import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

/**
 * The result of an analysis: the changes per table in render order, the version the database was
 * last synchronized with (none for a database without a version row), and the model read from it.
 */
case class DatabaseChangeInfo(tableChangeInfos: Seq[TableChangeInfo],
                              databaseSyncVersionInfo: Option[DatabaseSyncVersionInfo],
                              databaseModel: MappingModel) {
  def tableChangeInfosAsJava(): java.util.List[TableChangeInfo] = tableChangeInfos.asJava

  def databaseSyncVersionInfoAsJava(): java.util.Optional[DatabaseSyncVersionInfo] = databaseSyncVersionInfo.toJava
}
