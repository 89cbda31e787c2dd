package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;

/**
 * Provisional (retrieve, for busmodel to replace): an association by name, seen from its parent or its child.
 */
public class DomainModelUtil {
    public static IMetaAssociation getMetaAssociation(IMetaObject metaObject, String name) {
        IMetaAssociation association = metaObject.getMetaAssociationParent(name);
        return association != null ? association : metaObject.getMetaAssociationChild(name);
    }

    public static IMetaAssociation getMetaAssociationOnChild(IMetaObject metaObject, String name) {
        return metaObject.getMetaAssociationChild(name);
    }
}
