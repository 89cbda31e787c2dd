package com.dravivo.connectionbus.interfaces.core.meta;

public interface IMetaObject {
  public String getName();
}
