/*
 * Describes an entity type: its name, short id and model GUID, its persistable, remote and
 * file-document flags, and its super objects. Attributes and associations are looked up by name,
 * in both plain and Declared forms. Associations are split into child and parent sides, and the
 * entity also supplies its data validations, whole or per member, and its access rules for a
 * context.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IMetaObject {
    String getName();

    short getId();

    UUID getModelGUID();

    Boolean isPersistable();

    boolean isRemote();

    boolean isFileDocument();

    boolean isSubClassOf(IMetaObject other);

    IMetaObject getSuperObject();

    List<? extends IMetaObject> getSuperObjects();

    /**
     * AttributePath resolves a path's final attribute by calling this method on the path's end
     * entity.
     */
    IMetaPrimitive getMetaPrimitive(String name);

    IMetaPrimitive getDeclaredMetaPrimitive(String name);

    IMetaAssociation getDeclaredMetaAssociationChild(String name);

    IMetaAssociation getDeclaredMetaAssociationParent(String name);

    Collection<? extends IMetaAssociation> getMetaAssociationsChild();

    IMetaAssociation getMetaAssociationChild(String name);

    Collection<? extends IMetaAssociation> getMetaAssociationsParent();

    IMetaAssociation getMetaAssociationParent(String name);

    List<? extends IDataValidation> getDataValidations();

    List<? extends IDataValidation> getDataValidationsByMember(String memberName);

    List<? extends IMetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context);
}
