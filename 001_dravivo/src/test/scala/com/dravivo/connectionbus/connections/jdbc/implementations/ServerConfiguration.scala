package com.dravivo.connectionbus.connections.jdbc.implementations

import java.io.File

import com.dravivo.connectionbus.ConnectionMinibus
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, DbmsType, JdbcDataStoreConfigurator}
import com.dravivo.connectionbus.retrieve.query.oql.{ExtendedFunction, SelectQuery, WhereTerm}
import com.dravivo.queryparser.SilentLogManager

import scala.jdk.CollectionConverters._

/** Settings of a database server that is never reached: these tests render SQL only. */
class ServerConfiguration(dbms: DbmsType) extends DatabaseConfiguration {
  def dbmsType = Some(dbms)
  def jdbcUrl = None
  def host = Some("dbhost:1433")
  def databaseName = Some("app")
  def useSsl = false
  def oracleServiceName = None
  def userName = Some("app")
  def password = Some("pw")
  def useIntegratedSecurity = false
  def builtInDatabasePath = new File("target")
  def connectionPoolingMaxWait = 1000L
  def connectionPoolingMaxActive = 2
  def connectionPoolingMaxIdle = 2
  def connectionPoolingMinIdle = 0
  def connectionPoolingTimeBetweenEvictionRunsMillis = -1L
  def connectionPoolingSoftMinEvictableIdleTimeMillis = 60000L
  def connectionPoolingNumTestsPerEvictionRun = 3
}

object ServerConfiguration {
  /** The configurator the connection bus picks for the DBMS. */
  def configurator(dbms: DbmsType): JdbcDataStoreConfigurator = {
    val minibus = new ConnectionMinibus
    minibus.setLogManager(SilentLogManager.logManager)
    minibus.loadJdbcDataStoreConfigurator(new ServerConfiguration(dbms))
  }

  /** Gives DATEPART and DATEDIFF in the select list and the first where term the session time zone, as the query mapping does. */
  def withTimeZone(query: SelectQuery, zone: String): SelectQuery = {
    val columns = query.getSelectColumns.asScala ++ query.getWhere.getItems.asScala.collect { case t: WhereTerm => t.getLeftElementField }
    columns.foreach {
      case f: ExtendedFunction if f.getFunctionType == ExtendedFunction.FunctionType.DATEPART ||
        f.getFunctionType == ExtendedFunction.FunctionType.DATEDIFF => f.addItem(java.util.TimeZone.getTimeZone(zone))
      case _ =>
    }
    query
  }
}
