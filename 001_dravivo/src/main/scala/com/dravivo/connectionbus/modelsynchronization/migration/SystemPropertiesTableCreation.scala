/*
 * Builds the in-memory Table of the system properties key/value store and has the DBMS's
 * DdlRenderer render its CREATE TABLE commands. The commands method returns these commands without
 * running them.
 */
package com.dravivo.connectionbus.modelsynchronization.migration

import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, PrimaryKey, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

/** Creates the system properties table: one value per key. */
class SystemPropertiesTableCreation(mc: MappingConstants, ddlRenderer: DdlRenderer) {

  def table(): Table = {
    val table = new Table(mc.getSystemProperties)
    // The key column also forms the primary key below, which keeps each key unique.
    val key = new Column(table, mc.getSystemPropertiesKey, Types.NVARCHAR, 200, 0, 0, null, false, true)
    table.addColumn(key)
    table.addColumn(new Column(table, mc.getSystemPropertiesValue, Types.NVARCHAR, 2000, 0, 0, null, false, false))
    val primaryKey = new PrimaryKey()
    primaryKey.addColumn(key)
    table.setPrimaryKey(primaryKey)
    table
  }

  def commands(): Iterable[SQLCommand] = {
    val commands = new java.util.ArrayList[SQLCommand]()
    // renderCreateTable appends to the Java list it is given, so the commands are collected there
    // and wrapped for Scala afterwards.
    ddlRenderer.renderCreateTable(commands, table())
    scala.jdk.CollectionConverters.ListHasAsScala(commands).asScala
  }
}
