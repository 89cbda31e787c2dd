/*
 * Identifies the user a data store request runs for, by name.
 */
package com.dravivo.datastorage

case class SessionContext(userName: String)
