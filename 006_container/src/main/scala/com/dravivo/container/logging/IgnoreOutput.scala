/*
 * Supplies a write that discards its by-name message without ever evaluating it.
 */
package com.dravivo.container.logging

private[container] trait IgnoreOutput {
  def write(msg: => String): Unit = {}
}
