/*
 * A runtime object with an identifier, a type name, a meta object and a two-value lifecycle state.
 * Its members are read, written and listed by name through a context, and change tracking shows
 * through getChangedMembers and hasChangedDateAttribute.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.List;
import java.util.Map;

public interface IDravivoObject {
    enum ObjectState {
        INSTANTIATED, NORMAL
    }

    IDravivoIdentifier getId();

    String getType();

    ObjectState getState();

    IMetaObject getMetaObject();

    boolean hasChangedDateAttribute();

    <T> T getValue(IContext context, String memberName);

    void setValue(IContext context, String memberName, Object value);

    <M extends IDravivoObjectMember<?>> M getMember(IContext context, String memberName);

    Map<String, ? extends IDravivoObjectMember<?>> getMembers(IContext context);

    List<? extends IDravivoObjectMember<?>> getChangedMembers(IContext context);
}
