/*
 * Static factories wrap each runtime MetaObject, MetaPrimitive and MetaAssociation in a wrapper
 * class that implements the matching connection-bus interface, and a null input gives null. A
 * wrapper holds only its runtime object and builds new wrappers on every navigation call, so
 * getParent or getSuperObjects returns fresh instances each time and comparisons must use equals.
 * Object and association wrappers are equal by name. Primitive wrappers are equal only when they
 * wrap the same MetaPrimitive instance.
 */
package com.dravivo.connectionbus.util;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The connection bus's view of the domain model: its meta interfaces over the runtime's meta objects.
 */
public class LegacyModel {

    /**
     * A null from the runtime, e.g. from getSuperObject, stays null instead of becoming a wrapper
     * around null.
     */
    public static LegacyObjectType objectType(MetaObject metaObject) {
        return metaObject == null ? null : new LegacyObjectType(metaObject);
    }

    public static LegacyPrimitiveType primitiveType(MetaPrimitive metaPrimitive) {
        return metaPrimitive == null ? null : new LegacyPrimitiveType(metaPrimitive);
    }

    public static LegacyAssociationType associationType(MetaAssociation metaAssociation) {
        return metaAssociation == null ? null : new LegacyAssociationType(metaAssociation);
    }

    /**
     * Builds a new list on each call, in the collection's iteration order. A null element becomes
     * a null entry.
     */
    private static List<IMetaObject> objectTypes(Collection<MetaObject> metaObjects) {
        List<IMetaObject> result = new ArrayList<>();
        metaObjects.forEach(metaObject -> result.add(objectType(metaObject)));
        return result;
    }

    private static List<IMetaPrimitive> primitiveTypes(Collection<MetaPrimitive> metaPrimitives) {
        List<IMetaPrimitive> result = new ArrayList<>();
        metaPrimitives.forEach(metaPrimitive -> result.add(primitiveType(metaPrimitive)));
        return result;
    }

    public static List<IMetaAssociation> associationTypes(Collection<MetaAssociation> metaAssociations) {
        List<IMetaAssociation> result = new ArrayList<>();
        metaAssociations.forEach(metaAssociation -> result.add(associationType(metaAssociation)));
        return result;
    }

    /**
     * Each call is delegated to the wrapped MetaObject, and every meta value it returns is wrapped
     * again.
     */
    public static class LegacyObjectType implements IMetaObject {
        private final MetaObject metaObject;

        public LegacyObjectType(MetaObject metaObject) {
            this.metaObject = metaObject;
        }

        /**
         * Gives back the wrapped runtime object to code that needs more than IMetaObject offers.
         */
        public MetaObject runtimeMetaObject() { return metaObject; }
        public String getName() { return metaObject.getName(); }
        public UUID getModelGUID() { return metaObject.getModelGUID(); }
        public IMetaObject getSuperObject() { return objectType(metaObject.getSuperObject()); }
        public List<IMetaObject> getSuperObjects() { return objectTypes(metaObject.getSuperObjects()); }
        public List<IMetaObject> getSubObjects() { return objectTypes(metaObject.getSubObjects()); }
        /**
         * Only the other type's name is handed to the runtime, so other may be any IMetaObject
         * implementation.
         */
        public boolean isSubClassOf(IMetaObject other) { return metaObject.isSubClassOf(other.getName()); }
        public IMetaPrimitive getMetaPrimitive(String name) { return primitiveType(metaObject.getMetaPrimitive(name)); }
        /**
         * Each list-valued call returns a newly built list of new wrappers.
         */
        public Collection<? extends IMetaPrimitive> getMetaPrimitives() { return primitiveTypes(metaObject.getMetaPrimitives()); }

        public Collection<? extends IMetaPrimitive> getNonVirtualDeclaredMetaPrimitives() {
            return primitiveTypes(metaObject.getNonVirtualDeclaredMetaPrimitives());
        }

        public IMetaAssociation getMetaAssociationParent(String name) {
            return associationType(metaObject.getMetaAssociationParent(name));
        }

        public IMetaAssociation getMetaAssociationChild(String name) {
            return associationType(metaObject.getMetaAssociationChild(name));
        }

        public Collection<? extends IMetaAssociation> getMetaAssociationsParent() {
            return associationTypes(metaObject.getMetaAssociationsParent());
        }

        public Collection<IMetaAssociation> getDeclaredMetaAssociationsParent() {
            return associationTypes(metaObject.getDeclaredMetaAssociationsParent());
        }

        public boolean isFileDocument() { return metaObject.isFileDocument(); }
        public boolean hasOwnerAttr() { return metaObject.hasOwnerAttr(); }
        public boolean hasChangedByAttr() { return metaObject.hasChangedByAttr(); }

        /**
         * The accesses are copied into a new ArrayList, and the elements themselves are passed on
         * unwrapped.
         */
        public List<IMetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context) {
            return new ArrayList<>(metaObject.getMetaObjectAccessesWithXPath(context));
        }

        public List<IMetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context) {
            return new ArrayList<>(metaObject.getMetaObjectAccessesWithoutXPath(context));
        }

        @Override
        public boolean equals(Object other) {
            // Equality is by name alone, matching hashCode, so two wrappers made separately for
            // the same type are equal and work as map keys.
            return other instanceof LegacyObjectType && ((LegacyObjectType) other).getName().equals(getName());
        }

        @Override
        public int hashCode() { return getName().hashCode(); }

        @Override
        public String toString() { return getName(); }
    }

    public static class LegacyPrimitiveType implements IMetaPrimitive {
        private final MetaPrimitive metaPrimitive;

        public LegacyPrimitiveType(MetaPrimitive metaPrimitive) {
            this.metaPrimitive = metaPrimitive;
        }

        public String getName() { return metaPrimitive.getName(); }
        /**
         * The type is converted by enum constant name, so a runtime type with no PrimitiveType of
         * the same name makes valueOf throw IllegalArgumentException.
         */
        public PrimitiveType getType() { return PrimitiveType.valueOf(metaPrimitive.getType().name()); }
        public int getLength() { return metaPrimitive.getLength(); }
        public IMetaObject getParent() { return objectType(metaPrimitive.getParent()); }
        public com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive runtimeMetaPrimitive() { return metaPrimitive; }

        @Override
        public boolean equals(Object other) {
            // Equality is by the identity of the wrapped instance, unlike the name-based equality
            // of the other two wrappers, and hashCode delegates to that instance.
            return other instanceof LegacyPrimitiveType && ((LegacyPrimitiveType) other).metaPrimitive == metaPrimitive;
        }

        @Override
        public int hashCode() { return metaPrimitive.hashCode(); }
    }

    public static class LegacyAssociationType implements IMetaAssociation {
        private final MetaAssociation metaAssociation;

        public LegacyAssociationType(MetaAssociation metaAssociation) {
            this.metaAssociation = metaAssociation;
        }

        public UUID getModelGuid() { return metaAssociation.getModelGUID(); }
        public String getName() { return metaAssociation.getName(); }
        public IMetaObject getParent() { return objectType(metaAssociation.getParent()); }
        public IMetaObject getChild() { return objectType(metaAssociation.getChild()); }
        /**
         * Converted by constant name like getType, so valueOf throws IllegalArgumentException when
         * AssociationOwner has no such name.
         */
        public AssociationOwner getOwner() { return AssociationOwner.valueOf(metaAssociation.getOwner().name()); }

        @Override
        public boolean equals(Object other) {
            // Equal by name, like LegacyObjectType, with a matching hashCode.
            return other instanceof LegacyAssociationType && ((LegacyAssociationType) other).getName().equals(getName());
        }

        @Override
        public int hashCode() { return getName().hashCode(); }

        @Override
        public String toString() { return getName(); }
    }
}
