/*
 * Produces ALTER COLUMN commands that turn SQL Server datetime columns into datetime2(3). Only
 * columns the mapping model lists as DateTime attributes of non-remote entities are converted. It
 * reads the candidate columns from INFORMATION_SCHEMA.COLUMNS over one connection and matches each
 * row against the model's table and column pairs. The commands are returned without being run.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.datastorage.model.MemberDataType

import java.sql.SQLException
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Versions before 4.1 stored date and time attributes as datetime, which keeps only 1/300 of a
 * second. Each such column of a mapped entity becomes datetime2(3) and keeps its nullability.
 */
class DateTimeToDateTime2Converter(store: JdbcDataStore, mapping: MappingModel) {

  def commands(): Iterable[SQLCommand] = {
    // The pairs are matched exactly, case included, against the names that INFORMATION_SCHEMA
    // returns.
    val dateTimeColumns = (for {
      entity <- mapping.getEntities.asScala if !entity.isRemote
      attribute <- entity.getAttributes.asScala if attribute.getType.isInstanceOf[MemberDataType.DateTime]
    } yield (entity.tableName, attribute.getColumnName)).toSet
    val commands = ListBuffer.empty[SQLCommand]
    try Using.resource(store.getConnection) { connection =>
      Using.resource(connection.prepareStatement(
        "SELECT TABLE_NAME, COLUMN_NAME, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE DATA_TYPE = ?")) { statement =>
        statement.setString(1, "datetime")
        Using.resource(statement.executeQuery()) { rows =>
          while (rows.next()) {
            val (table, column) = (rows.getString(1), rows.getString(2))
            if (dateTimeColumns.contains((table, column)))
              // Closing brackets are doubled to escape them inside bracket-quoted names. NOT NULL
              // is added for IS_NULLABLE 'NO' because ALTER COLUMN without it makes the column
              // nullable.
              commands += new SqlCommandImpl("ALTER TABLE [" + table.replace("]", "]]") + "] ALTER COLUMN [" +
                column.replace("]", "]]") + "] datetime2(3)" + (if (rows.getString(3) == "NO") " NOT NULL" else ""),
                "Convert datetime to datetime2")
          }
        }
      }
    } catch {
      // JDBC failures are wrapped, so callers see a single runtime exception type.
      case e: SQLException => throw new ConnectionBusRuntimeException("Failed to read the datetime columns", e)
    }
    commands.toList
  }
}
