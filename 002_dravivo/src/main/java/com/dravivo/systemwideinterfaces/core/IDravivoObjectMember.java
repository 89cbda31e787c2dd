/*
 * One named member of an object. Its value and read access are resolved per context, and it
 * reports whether it is virtual and whether a value has been set.
 */
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoObjectMember<T> {
    enum MemberState {
        UNCHANGED,
        CHANGED
    }

    enum MemberValueState {
        NOT_SET,
        SET
    }

    String getName();

    T getValue(IContext context);

    boolean hasReadAccess(IContext context);

    boolean isVirtual();

    MemberValueState getMemberValueState(IContext context);
}
