package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.util.LegacyModel;

import java.util.Collection;

/**
 * Associations of an entity by name, seen from its parent or its child side.
 */
public class DomainModelUtil {

    public static Collection<IMetaAssociation> getMetaAssociationsOnChild(IMetaObject metaObject) {
        return LegacyModel.associationTypes(((LegacyModel.LegacyObjectType) metaObject).runtimeMetaObject().getMetaAssociationsChild());
    }

    /**
     * The association where the entity is the parent, else the one where it is the child.
     */
    public static IMetaAssociation getMetaAssociation(IMetaObject metaObject, String name) {
        IMetaAssociation association = metaObject.getMetaAssociationParent(name);
        return association != null ? association : metaObject.getMetaAssociationChild(name);
    }

    public static IMetaAssociation getMetaAssociationOnChild(IMetaObject metaObject, String name) {
        return metaObject.getMetaAssociationChild(name);
    }
}
