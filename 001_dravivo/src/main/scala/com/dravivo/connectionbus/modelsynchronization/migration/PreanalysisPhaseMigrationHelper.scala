package com.dravivo.connectionbus.modelsynchronization.migration

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo

import scala.jdk.CollectionConverters._

/**
 * Migrations that must run before the database model can be read. A database whose pre-analysis
 * version is below VERSION gets the configurator's migration commands and then the new version.
 */
object PreanalysisPhaseMigrationHelper {
  val VERSION: Version = Version.parse("4.2")

  def commands(store: JdbcDataStore, versionInfo: DatabaseSyncVersionInfo): Seq[SQLCommand] =
    if (versionInfo.preAnalysisVersion.compareTo(VERSION) >= 0) Nil
    else store.getConfigurator.getPreanalysisMigrationCommands(store, versionInfo.version).asScala.toSeq ++
      new MappingUpdater(store).updatePreanalysisVersionCommands(VERSION).asScala
}
