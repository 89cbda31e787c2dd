package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants

import java.sql.SQLException
import scala.collection.mutable.ListBuffer
import scala.util.Using

/**
 * Association tables made before version 2 may have a primary-key index that Oracle named itself.
 * Each one whose index name differs from the name in the association mapping is renamed to it, so
 * the analysis finds the index it expects.
 */
class AssociationPrimaryKeyIndexRepair(store: JdbcDataStore) {

  def commands(): Seq[SQLCommand] = {
    val mc = new MappingConstants(store.getMapper)
    val query = "SELECT a.\"" + mc.getAssociationPkIndexName + "\", c.INDEX_NAME FROM \"" + mc.getAssociation +
      "\" a JOIN USER_CONSTRAINTS c ON c.TABLE_NAME = a.\"" + mc.getAssociationTableName + "\" AND c.CONSTRAINT_TYPE = ?"
    val commands = ListBuffer.empty[SQLCommand]
    try Using.resource(store.getConnection) { connection =>
      Using.resource(connection.prepareStatement(query)) { statement =>
        statement.setString(1, "P")
        Using.resource(statement.executeQuery()) { rows =>
          while (rows.next()) {
            val expected = rows.getString(1)
            val actual = rows.getString(2)
            if (expected != null && actual != null && expected != actual)
              commands += new SqlCommandImpl("ALTER INDEX \"" + actual + "\" RENAME TO \"" + expected + "\"",
                "Rename the primary-key index of an association table")
          }
        }
      }
    } catch {
      case e: SQLException => throw new ConnectionBusRuntimeException("Failed to read the association primary-key indexes", e)
    }
    commands.toList
  }
}
