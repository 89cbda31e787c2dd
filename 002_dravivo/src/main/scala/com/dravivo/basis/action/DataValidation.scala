package com.dravivo.basis.action

/**
 * A data validation the client has not resolved yet, on the object with the given id.
 */
case class DataValidation(guid: java.lang.Long)
