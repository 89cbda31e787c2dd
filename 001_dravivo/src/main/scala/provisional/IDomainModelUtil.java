package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;

/**
 * Provisional (retrieve, for busmodel to replace): the persistable entity by name.
 */
public interface IDomainModelUtil {
    IMetaObject getPersistableMetaObject(String name);
}
