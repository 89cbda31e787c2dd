package com.dravivo.systemwideinterfaces.core.meta;

public interface IMetaObject {
    String getName();
}
