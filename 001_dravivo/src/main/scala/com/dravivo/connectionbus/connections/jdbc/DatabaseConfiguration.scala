package com.dravivo.connectionbus.connections.jdbc

import java.io.File

import scala.util.Try

/**
 * The settings of one database connection. host may hold a port, as in "localhost:5432".
 */
trait DatabaseConfiguration {
  def dbmsType: Option[DbmsType]

  def jdbcUrl: Option[String]

  def host: Option[String]

  def databaseName: Option[String]

  def useSsl: Boolean

  def oracleServiceName: Option[String]

  def userName: Option[String]

  def password: Option[String]

  def useIntegratedSecurity: Boolean

  def builtInDatabasePath: File

  def connectionPoolingMaxWait: Long

  def connectionPoolingMaxActive: Int

  def connectionPoolingMaxIdle: Int

  def connectionPoolingMinIdle: Int

  def connectionPoolingTimeBetweenEvictionRunsMillis: Long

  def connectionPoolingSoftMinEvictableIdleTimeMillis: Long

  def connectionPoolingNumTestsPerEvictionRun: Int

  /**
   * host without its port: "localhost:5432" gives "localhost".
   */
  def hostName: Option[String] = host.map(h => h.lastIndexOf(':') match {
    case -1 => h
    case i => h.substring(0, i)
  })

  /**
   * The port in host: Right(None) without one, Left(message) when it is no number.
   */
  def portNumber: Either[String, Option[Int]] = host.map(h => h.lastIndexOf(':')).filter(_ >= 0) match {
    case None => Right(None)
    case Some(i) =>
      val port = host.get.substring(i + 1)
      Try(port.toInt).toOption.map(p => Right(Some(p))).getOrElse(Left(s"Invalid port number '$port' in database host '${host.get}'."))
  }

  /**
   * Names the database in log lines: the JDBC URL, else host and database name.
   */
  def databaseIdentifier: String =
    jdbcUrl.getOrElse(host.map(_ + "/").getOrElse("") + databaseName.getOrElse(""))
}
