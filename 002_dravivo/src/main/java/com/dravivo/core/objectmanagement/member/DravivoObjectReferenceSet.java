/*
 * Object member whose value is a list of identifiers; getAddedIds returns a Set, so an identifier
 * appears there at most once.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.util.List;
import java.util.Set;

public interface DravivoObjectReferenceSet extends IDravivoObjectMember<List<IDravivoIdentifier>> {
    Set<IDravivoIdentifier> getAddedIds();
}
