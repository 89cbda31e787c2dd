/*
 * Object member whose value is a String, tied to the enumeration metadata that getEnumeration
 * returns.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

public interface DravivoEnum extends IDravivoObjectMember<String> {
    IMetaEnumeration getEnumeration();
}
