package com.dravivo.basis.connectionbus.modelsynchronization;

public interface SQLCommand {
    String getValue();

    scala.collection.immutable.List<Object> getParameters();
}
