/*
 * Checks the DDL that the Oracle and SQL Server configurators render, without a database. ddl
 * builds a manager for the chosen DBMS and a store just to get its renderer. It then renders a
 * three-column table, a length change of the name column and its rename, and returns each
 * command's SQL and parameters. The configurator and manager are shut down afterwards even when
 * rendering fails.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations

import java.lang.reflect.{InvocationHandler, Proxy}
import java.sql.Types
import java.util.{ArrayList => JArrayList}

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.{ConnectionManager, DbmsType, JdbcDataStore}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, PrimaryKey, Table}
import com.dravivo.core.internal.ICore
import com.dravivo.queryparser.SilentLogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DdlRenderingTest {
  /**
   * Every call on the core returns the silent log node.
   */
  private val core = Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](classOf[ICore]),
    ((_, _, _) => SilentLogManager.logNode): InvocationHandler).asInstanceOf[ICore]

  /** The commands of a small table and of a retyped column, with the parameters of each, as the configurator's DDL renderer writes them. */
  private def ddl(dbms: DbmsType, newLength: Int = 400): Seq[(String, List[AnyRef])] = {
    val manager = new ConnectionManager(_ => ServerConfiguration.configurator(dbms), new ServerConfiguration(dbms), 1000, SilentLogManager.logNode)
    try {
      // The store exists only to hand to getDdlRenderer, so most of its dependencies are null.
      val store = new JdbcDataStore(core, null, manager, null, null, null, null)
      val renderer = manager.getConfigurator.getDdlRenderer(store)
      val table = new Table("sales$invoice")
      val id = new Column(table, "id", Types.BIGINT, 0, 0, 0, null, false, true)
      val name = new Column(table, "name", Types.NVARCHAR, 200, 0, 0, null, false, false)
      Seq(id, name, new Column(table, "total", Types.DECIMAL, 0, 28, 8, null, false, false)).foreach(table.addColumn)
      val primaryKey = new PrimaryKey
      primaryKey.addColumn(id)
      table.setPrimaryKey(primaryKey)
      val commands = new JArrayList[SQLCommand]()
      renderer.renderCreateTable(commands, table)
      // The new column differs only in length and in the last flag. A length of 0 is what the
      // Oracle NCLOB test passes.
      renderer.renderColumnTypeChange(commands, name, new Column(table, "name", Types.NVARCHAR, newLength, 0, 0, null, false, true))
      renderer.renderAlterColumnName(commands, name, "title")
      // Each command becomes its SQL text with its parameter list.
      commands.asScala.toSeq.map(c => (c.getValue, c.getParameters))
    } finally {
      manager.getConfigurator.shutdown()
      manager.shutdown()
    }
  }

  @Test
  def oracleModifiesAColumnInPlace(): Unit =
    assertEquals(Seq(
      ("CREATE TABLE \"sales$invoice\" (\"id\" number(20) NOT NULL, \"name\" nvarchar2(200), \"total\" number(28, 8), PRIMARY KEY (\"id\"))", Nil),
      ("ALTER TABLE \"sales$invoice\" MODIFY (\"name\" nvarchar2(400))", Nil),
      ("ALTER TABLE \"sales$invoice\" RENAME COLUMN \"name\" TO \"title\"", Nil)), ddl(DbmsType.ORACLE))

  @Test
  def oracleMovesAColumnThatBecomesAnNclob(): Unit =
    assertEquals(Seq(
      ("ALTER TABLE \"sales$invoice\" ADD \"name$clob\" nclob", Nil),
      ("UPDATE \"sales$invoice\" SET \"name$clob\" = TO_NCLOB(\"name\")", Nil),
      ("ALTER TABLE \"sales$invoice\" DROP COLUMN \"name\"", Nil),
      ("ALTER TABLE \"sales$invoice\" RENAME COLUMN \"name$clob\" TO \"name\"", Nil)), ddl(DbmsType.ORACLE, 0).slice(1, 5))

  @Test
  def sqlServerBracketsNamesAndRenamesThroughSpRename(): Unit =
    assertEquals(Seq(
      ("CREATE TABLE [sales$invoice] ([id] bigint NOT NULL, [name] nvarchar(200), [total] decimal(28, 8), PRIMARY KEY ([id]))", Nil),
      // ALTER COLUMN would make the column nullable without NOT NULL
      ("ALTER TABLE [sales$invoice] ALTER COLUMN [name] nvarchar(400) NOT NULL", Nil),
      ("EXEC sp_rename ?, ?, 'COLUMN'", List("[sales$invoice].[name]", "title"))), ddl(DbmsType.SQLSERVER))
}
