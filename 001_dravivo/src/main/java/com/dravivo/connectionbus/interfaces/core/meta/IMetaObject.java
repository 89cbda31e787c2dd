package com.dravivo.connectionbus.interfaces.core.meta;

import java.util.UUID;

public interface IMetaObject {
  public String getName();
  public UUID getModelGUID();
}
