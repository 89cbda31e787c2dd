package com.dravivo.systemwideinterfaces.core.meta;

public interface IMetaPrimitive {
    String getName();

    IMetaObject getParent();
}
