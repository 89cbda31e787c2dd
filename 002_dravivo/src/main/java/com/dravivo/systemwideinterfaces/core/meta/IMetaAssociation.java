package com.dravivo.systemwideinterfaces.core.meta;

import java.util.UUID;

public interface IMetaAssociation {
    String getName();

    IMetaObject getParent();

    IMetaObject getChild();

    UUID getModelGUID();
}
