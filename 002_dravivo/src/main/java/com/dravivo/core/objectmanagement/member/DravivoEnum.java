package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoEnum extends IDravivoObjectMember<String> {
    IMetaEnumeration getEnumeration();
}
