package com.dravivo.systemwideinterfaces.core.meta;

import java.util.UUID;

public interface IMetaObject {
    String getName();

    UUID getModelGUID();
}
