package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.ibm.icu.util.TimeZone

/**
 * SQL Server's AT TIME ZONE takes Windows time zone names; IANA names are mapped through the
 * Unicode CLDR table that ICU carries, e.g. Europe/Amsterdam gives W. Europe Standard Time.
 */
object SQLServerTimeZoneConverter {
  def fromIanaToWindowsTimeZone(ianaTimeZone: String): Option[String] = Option(TimeZone.getWindowsID(ianaTimeZone))
}
