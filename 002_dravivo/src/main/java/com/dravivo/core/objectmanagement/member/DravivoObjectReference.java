/*
 * Object member whose value is a single IDravivoIdentifier, the id of the referenced object.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoObjectReference extends IDravivoObjectMember<IDravivoIdentifier> {
}
