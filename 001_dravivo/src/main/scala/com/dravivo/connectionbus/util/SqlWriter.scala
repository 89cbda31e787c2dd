package com.dravivo.connectionbus.util

/**
 * Writes SQL through the sql"..." interpolator. A value placed right after a back-tick is an
 * identifier and is quoted with the renderer's quote characters instead of the back-tick; e.g.
 * sql"NEXT VALUE FOR `$name" gives NEXT VALUE FOR "SEQ" when name is SEQ and the quotes are ".
 * Every other value is written as it is.
 */
trait SqlWriter {
  def idOpenChar: String
  def idCloseChar: String

  implicit class SqlInterpolator(context: StringContext) {
    def sql(args: Any*): String = {
      val parts = context.parts.iterator
      val result = new StringBuilder(parts.next())
      args.foreach { arg =>
        if (result.nonEmpty && result.last == '`') {
          result.setLength(result.length - 1)
          result.append(idOpenChar).append(arg).append(idCloseChar)
        } else result.append(arg)
        result.append(parts.next())
      }
      result.toString
    }
  }
}
