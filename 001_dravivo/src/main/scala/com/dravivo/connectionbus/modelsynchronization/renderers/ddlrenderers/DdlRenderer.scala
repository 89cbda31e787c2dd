package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import java.math.BigDecimal
import java.sql.{SQLException, Types}
import java.util.{List => JList}

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Index, Sequence, Table, TableUniqueConstraint}
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer

import scala.jdk.CollectionConverters._
import scala.annotation.varargs
import scala.util.Using

/**
 * Renders the DDL of the synchronization for one DBMS. This base renders standard SQL with quoted
 * names; a DBMS overrides what it writes differently.
 */
abstract class DdlRenderer(val store: JdbcDataStore) {

  protected def mapper: Mapper = store.getMapper

  def quote(name: String): String = "\"" + name + "\""

  @varargs protected def add(commands: JList[SQLCommand], sql: String, parameters: AnyRef*): Unit = {
    val command = new SqlCommandImpl(sql)
    parameters.foreach(command.addParameter)
    commands.add(command)
  }

  protected def columnDefinition(column: Column): String = mapper.getSqlColumnDefinition(column)

  /** The column with its type and, when required, NOT NULL. */
  protected def columnSpecification(column: Column): String =
    quote(column.getColumnName) + " " + columnDefinition(column) + (if (column.isRequired) " NOT NULL" else "")

  /** The table with its columns, primary key and unique constraints; sequences and indexes come apart. */
  def renderCreateTable(commands: JList[SQLCommand], table: Table): Unit = {
    val parts = table.getColumns.asScala.map(columnSpecification) ++
      Option(table.getPrimaryKey).filter(!_.getColumns.isEmpty).map(primaryKey =>
        "PRIMARY KEY (" + primaryKey.getColumns.asScala.map(c => quote(c.getColumnName)).mkString(", ") + ")") ++
      table.getUniqueConstraints.asScala.map(uc =>
        "CONSTRAINT " + quote(uc.name) + " UNIQUE (" + uc.columns.map(c => quote(c.getColumnName)).mkString(", ") + ")")
    add(commands, "CREATE TABLE " + quote(table.getTableName) + " (" + parts.mkString(", ") + ")")
  }

  def renderDropTable(commands: JList[SQLCommand], table: Table): Unit =
    add(commands, "DROP TABLE " + quote(table.getTableName))

  def renderAlterTableName(commands: JList[SQLCommand], table: Table, newName: String): Unit =
    add(commands, "ALTER TABLE " + quote(table.getTableName) + " RENAME TO " + quote(newName))

  def renderAddColumn(commands: JList[SQLCommand], column: Column): Unit =
    add(commands, "ALTER TABLE " + quote(column.getTable.getTableName) + " ADD " + quote(column.getColumnName) + " " + columnDefinition(column))

  /**
   * Adds the column and fills the existing rows: an auto number numbers them in id order from its
   * start value on, other columns get their default value.
   */
  def renderAddAndFillColumn(commands: JList[SQLCommand], column: Column): Unit = {
    renderAddColumn(commands, column)
    val table = quote(column.getTable.getTableName)
    val name = quote(column.getColumnName)
    if (column.getSequence != null) {
      val id = quote(column.getTable.getPrimaryKey.getColumns.get(0).getColumnName)
      add(commands, s"UPDATE $table SET $name = (SELECT COUNT(*) + CAST(? AS $longTypeName) FROM $table t2 WHERE t2.$id <= $table.$id)",
        java.lang.Long.valueOf(column.getSequence.getStartValue - 1))
    } else defaultValue(column).foreach(value => add(commands, s"UPDATE $table SET $name = ?", value))
  }

  /** The SQL type of a 64-bit integer. */
  protected def longTypeName: String = "BIGINT"

  /** The default of a column as a value of its type; none for an empty default or a token. */
  protected def defaultValue(column: Column): Option[AnyRef] =
    Option(column.getDefaultValue).filter(v => v.nonEmpty && !v.startsWith("[%")).map { value =>
      column.getType match {
        case Types.BOOLEAN | Types.BIT => java.lang.Boolean.valueOf(value.toBoolean)
        case Types.INTEGER => java.lang.Integer.valueOf(value)
        case Types.BIGINT => java.lang.Long.valueOf(value)
        case Types.DECIMAL => new BigDecimal(value.replace(',', '.'))
        case Types.DOUBLE => java.lang.Double.valueOf(value.replace(',', '.'))
        case _ => value
      }
    }

  def renderDropColumn(commands: JList[SQLCommand], column: Column): Unit =
    add(commands, "ALTER TABLE " + quote(column.getTable.getTableName) + " DROP COLUMN " + quote(column.getColumnName))

  def renderAlterColumnName(commands: JList[SQLCommand], column: Column, newName: String): Unit =
    add(commands, "ALTER TABLE " + quote(column.getTable.getTableName) + " RENAME COLUMN " + quote(column.getColumnName) + " TO " + quote(newName))

  def renderColumnTypeChange(commands: JList[SQLCommand], dbColumn: Column, modelColumn: Column): Unit

  /** The sequence hands out its start value, or the value after the current one when that is higher. */
  def renderCreateSequence(commands: JList[SQLCommand], sequence: Sequence): Unit =
    add(commands, "CREATE SEQUENCE " + quote(sequence.getName) + " START WITH " + firstValue(sequence))

  protected def firstValue(sequence: Sequence): Long = Math.max(sequence.getStartValue, sequence.getCurrentDbValue + 1)

  def renderDropSequence(commands: JList[SQLCommand], sequence: Sequence): Unit =
    add(commands, "DROP SEQUENCE " + quote(sequence.getName))

  /** The next value handed out becomes the start value. */
  def renderAlterSequence(commands: JList[SQLCommand], sequence: Sequence): Unit =
    add(commands, "ALTER SEQUENCE " + quote(sequence.getName) + " RESTART WITH " + sequence.getStartValue)

  def renderAlterSequenceName(commands: JList[SQLCommand], sequence: Sequence, newName: String): Unit =
    add(commands, "ALTER SEQUENCE " + quote(sequence.getName) + " RENAME TO " + quote(newName))

  def renderCreateIndex(commands: JList[SQLCommand], index: Index): Unit =
    add(commands, "CREATE INDEX " + quote(index.getName) + " ON " + quote(index.getTable.getTableName) + " (" +
      index.getColumns.asScala.map(c => quote(c.getColumn.getColumnName) + (if (c.getSortDirection == SortDirection.DESC) " DESC" else " ASC")).mkString(", ") + ")")

  def renderDropIndex(commands: JList[SQLCommand], index: Index): Unit =
    add(commands, "DROP INDEX " + quote(index.getName))

  def renderAddUniqueConstraint(commands: JList[SQLCommand], constraint: TableUniqueConstraint): Unit =
    add(commands, "ALTER TABLE " + quote(constraint.table.getTableName) + " ADD CONSTRAINT " + quote(constraint.name) +
      " UNIQUE (" + constraint.columns.map(c => quote(c.getColumnName)).mkString(", ") + ")")

  def renderDropUniqueConstraint(commands: JList[SQLCommand], constraint: TableUniqueConstraint): Unit =
    add(commands, "ALTER TABLE " + quote(constraint.table.getTableName) + " DROP CONSTRAINT " + quote(constraint.name))

  /** Commands of the DBMS that run before the changes; none by default. */
  def renderCustomSqlCommands(commands: JList[SQLCommand]): Unit = ()

  /** Commands a DBMS needs after altering a table's columns; none by default. */
  def reorgTable(tableName: String): Seq[SQLCommand] = Nil

  /** Commands that make a column of a dropped unique constraint take the given nullability; none by default. */
  def alterColumnRequiredForUniqueConstraint(column: Column): Seq[SQLCommand] = Nil

  def postSynchronizationCommands(): Seq[SQLCommand] = Nil

  def inheritanceRenderer(): InheritanceRenderer = new InheritanceRenderer(store, this)

  /** The first column of the first row, or null without a row. */
  def executeQuery(query: String): Object =
    try Using.resource(store.getConnection) { connection =>
      Using.resource(connection.createStatement()) { statement =>
        Using.resource(statement.executeQuery(query)) { resultSet =>
          if (resultSet.next()) resultSet.getObject(1) else null
        }
      }
    } catch {
      case e: SQLException => throw new ConnectionBusRuntimeException("Failed to execute query: " + query, e)
    }
}

object DdlRenderer {
  /** The renderer of the store's DBMS, as its configurator makes it. */
  def getInstance(store: JdbcDataStore): DdlRenderer = store.getConfigurator.getDdlRenderer(store)
}
