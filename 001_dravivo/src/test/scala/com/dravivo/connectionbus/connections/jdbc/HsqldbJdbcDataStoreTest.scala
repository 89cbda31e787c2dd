/*
 * Runs the shared data store jobs on file databases of the in-process HSQLDB, all under one
 * temporary directory.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.nio.file.Files
import java.sql.Connection
import java.time.LocalDateTime

import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ConcurrencyControlModelChecker
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}

/** The data store jobs on file databases of the in-process HSQLDB. */
class HsqldbJdbcDataStoreTest extends JdbcDataStoreJobs {
  private val path = Files.createTempDirectory("hsqldb")

  override protected def settings(databaseName: String): String =
    // Backslashes become forward slashes, so a Windows temp path still works in the settings text.
    s"DatabaseType=HSQLDB\nDatabaseName=$databaseName\nBuiltInDatabasePath=${path.toString.replace("\\", "/")}\n"

  override protected def binaryType: String = "VARBINARY(1000)"

  override protected def assertInitialized(connection: Connection): Unit = {
    assertTrue(ConcurrencyControlModelChecker.isMvccOn(connection))
    // The function turns a UTC timestamp into wall-clock time in the named zone, so noon reads
    // 13:00 because that zone is one hour ahead at that time.
    val rs = connection.createStatement().executeQuery("VALUES MX_TOLOCALDATETIME(TIMESTAMP '2024-01-01 12:00:00', 'Europe/Amsterdam')")
    rs.next()
    assertEquals(LocalDateTime.of(2024, 1, 1, 13, 0), rs.getTimestamp(1).toLocalDateTime)
  }

  /**
   * Nothing is dropped, and the database files stay in the temporary directory.
   */
  override protected def dropDatabase(manager: ConnectionManager, databaseName: String): Unit = ()
}
