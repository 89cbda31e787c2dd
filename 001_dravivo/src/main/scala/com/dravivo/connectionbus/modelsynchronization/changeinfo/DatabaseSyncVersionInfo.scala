package com.dravivo.connectionbus.modelsynchronization.changeinfo

import com.dravivo.connectionbus.Version

/** The version row of the database: its model version, last sync and pre-analysis migration version. */
case class DatabaseSyncVersionInfo(version: Version, lastSyncDate: java.util.Date, preAnalysisVersion: Version)
