/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.dravivo.datastorage.exception

class LimitedXPathViolationException(message: String) extends RuntimeException(message)
