/*
 * An index over ordered attributes, each ascending or not, with its model GUID.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.UUID;

public interface IMetaObjectIndex {
    List<? extends IMetaPrimitive> getAttributes();

    boolean isAttributeAscending(IMetaPrimitive attribute);

    UUID getModelGUID();
}
