/*
 * An enumeration, whose values are kept in a map keyed by string.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.Map;

public interface IMetaEnumeration {
    Map<String, IMetaEnumValue> getEnumValues();
}
