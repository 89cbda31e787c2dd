package com.dravivo.core.internal;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

public interface ICore {
    IMetaObject getMetaObject(String metaObjectName);
}
