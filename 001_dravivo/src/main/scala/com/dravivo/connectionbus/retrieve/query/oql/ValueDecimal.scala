/*
 * Wraps a BigDecimal as a decimal query value and writes it in plain notation without an exponent;
 * e.g. 1E+3 is written as 1000.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

class ValueDecimal(var value: java.math.BigDecimal) extends Value {

  /**
   * Hash and equality add the decimal to the inherited Value checks, so values such as 1.0 and
   * 1.00 count as different.
   */
  override def hashCode(): Int = 31 * super.hashCode() + (if (value == null) 0 else value.hashCode)

  override def equals(obj: Any): Boolean =
    super.equals(obj) && value == obj.asInstanceOf[ValueDecimal].value

  override protected def toString(sb: java.lang.StringBuilder): Unit = sb.append(toValueString)

  override def toValueString: String = value.toPlainString

  override def clone(): ValueDecimal = {
    val result = new ValueDecimal(value)
    copyTo(result)
    result
  }

  override def getPrimitiveType: IMetaPrimitive.PrimitiveType = IMetaPrimitive.PrimitiveType.Decimal
}
