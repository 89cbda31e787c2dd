package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import java.util.List;
import java.util.Set;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoObjectReferenceSet extends IDravivoObjectMember<List<IDravivoIdentifier>> {
    Set<IDravivoIdentifier> getAddedIds();
}
