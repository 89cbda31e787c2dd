/*
 * Runs the shared data store jobs on a PostgreSQL server, each in a database of its own that is
 * dropped afterwards.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.Connection

import org.junit.jupiter.api.Assertions.assertEquals

/** The data store jobs on the PostgreSQL server CI starts on 127.0.0.1, in databases of their own. */
class PostgreSqlJdbcDataStoreTest extends JdbcDataStoreJobs {
  override protected def settings(databaseName: String): String =
    s"DatabaseType=PostgreSQL\nDatabaseHost=127.0.0.1:5432\nDatabaseName=$databaseName\nDatabaseUserName=dravivo\nDatabasePassword=dravivo\n"

  override protected def binaryType: String = "BYTEA"

  override protected def assertInitialized(connection: Connection): Unit = {
    // The database the configurator created must use UTF8 encoding.
    val rs = connection.createStatement().executeQuery("SELECT pg_encoding_to_char(encoding) FROM pg_database WHERE datname = current_database()")
    rs.next()
    assertEquals("UTF8", rs.getString(1))
  }

  override protected def dropDatabase(manager: ConnectionManager, databaseName: String): Unit = {
    val c = manager.getAdminConnection
    // The drop goes through the admin connection, and FORCE ends any sessions still connected to
    // the database.
    try c.createStatement().execute("DROP DATABASE \"" + databaseName + "\" WITH (FORCE)") finally c.close()
  }
}
