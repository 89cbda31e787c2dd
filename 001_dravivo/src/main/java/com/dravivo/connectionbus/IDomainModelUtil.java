package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;

/**
 * The connection bus's access to the entities of the domain model.
 */
public interface IDomainModelUtil {
    /**
     * The persistable entity with the given name; throws CoreRuntimeException when there is none.
     */
    IMetaObject getPersistableMetaObject(String name);
}
