/*
 * Describes an attribute of a meta object: its name, primitive type, length and parent, plus its
 * counterpart from the systemwide meta interfaces.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

public interface IMetaPrimitive {
	public static enum PrimitiveType {
		AutoNumber, Binary, Boolean, Currency, DateTime, Decimal, Enum, Float, Integer, Long, String, HashString;
	}
  public String getName();
  public IMetaPrimitive.PrimitiveType getType();
  public int getLength();
  public IMetaObject getParent();
  public com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive runtimeMetaPrimitive();
}
