/*
 * Unchecked data storage error; the one-argument constructor sets no cause.
 */
package com.dravivo.datastorage.exception

class DravivoDataStorageRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
