/*
 * Object member whose value is a Boolean, adding nothing to IDravivoObjectMember.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoBoolean extends IDravivoObjectMember<Boolean> {
}
