package com.dravivo.connectionbus.util;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;

import java.util.UUID;

/**
 * Provisional (retrieve, for busmodel to replace): the bus's association type.
 */
public class LegacyModel {
    public static class LegacyAssociationType implements IMetaAssociation {
        private final UUID guid;
        private final String name;
        private final IMetaObject parent;
        private final IMetaObject child;
        private final AssociationOwner owner;

        public LegacyAssociationType(UUID guid, String name, IMetaObject parent, IMetaObject child, AssociationOwner owner) {
            this.guid = guid;
            this.name = name;
            this.parent = parent;
            this.child = child;
            this.owner = owner;
        }

        public UUID getModelGuid() { return guid; }
        public String getName() { return name; }
        public IMetaObject getParent() { return parent; }
        public IMetaObject getChild() { return child; }
        public AssociationOwner getOwner() { return owner; }
    }
}
