/*
 * Describes an association between a parent and a child meta object. It gives the name, the owner,
 * whether it is a single reference or a set, and the delete behaviour on each side with a message
 * key per side. It also gives the model GUID.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.UUID;

public interface IMetaAssociation {
    enum AssociationOwner {
        DEFAULT, BOTH
    }

    enum AssociationType {
        REFERENCE, REFERENCESET
    }

    enum DeleteBehaviourChild {
        DELETECHILDANDPARENTSASWELL, DELETECHILDBUTKEEPPARENTS, DELETECHILDONLYIFITHASNOPARENTS
    }

    enum DeleteBehaviourParent {
        DELETEPARENTANDCHILDSASWELL, DELETEPARENTBUTKEEPCHILDS, DELETEPARENTONLYIFITHASNOCHILDS
    }

    String getName();

    IMetaObject getParent();

    IMetaObject getChild();

    AssociationOwner getOwner();

    AssociationType getType();

    DeleteBehaviourChild getDeleteBehaviourChild();

    DeleteBehaviourParent getDeleteBehaviourParent();

    String getDeleteBehaviourParentMessageKey();

    String getDeleteBehaviourChildMessageKey();

    UUID getModelGUID();
}
