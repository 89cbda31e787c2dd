/*
 * Supplies a Logger write that prints each message as a line on standard output.
 */
package com.dravivo.container.logging

private[container] trait ConsoleOutput {
  def write(msg: => String): Unit = println(msg)
}
