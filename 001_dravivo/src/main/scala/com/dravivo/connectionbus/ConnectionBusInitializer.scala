/*
 * Probes the main database by opening and closing one connection, and returns a new
 * ModelSynchronizationInformation built from the configurator's DML renderer and the connection
 * manager. Only an SQLException whose error code and SQL state both match the mapper's not-exist
 * state marks the database for creation; any other failure propagates.
 */
package com.dravivo.connectionbus

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationInformation
import com.dravivo.logging.ILogNode

import java.sql.SQLException
import java.util.Objects

/**
 * Opens a first connection to the main database; a database that does not exist yet is flagged
 * to be created, with its name.
 */
case class ConnectionBusInitializer(connectionManager: ConnectionManager, logger: ILogNode) {

  def initialize(): DatabaseSynchronizationInformation = {
    val configurator = connectionManager.getConfigurator
    val information = new ModelSynchronizationInformation(new java.util.ArrayList(), configurator.getDmlRenderer, connectionManager)
    // The connection only tests that the database can be reached, so it is closed at once.
    try connectionManager.getConnection.close()
    catch {
      case e: SQLException =>
        val notExist = configurator.getMapper.dataStoreNotExistState()
        // A mapper without a not-exist state (null) makes every connection failure fatal.
        if (notExist == null || notExist.errorCode != e.getErrorCode || !Objects.equals(notExist.state, e.getSQLState)) throw e
        logger.info("The database does not exist yet.")
        information.setShouldCreateDatabase(true)
        configurator.getConfiguration.databaseName.foreach(information.setDatabaseName)
    }
    information
  }
}
