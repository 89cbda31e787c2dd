/*
 * Describes a value's type. It gives a DataTypeEnum kind, a list flag, the object type name for
 * objects, a nothing check, and the meta enumeration for enumeration values.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

public interface IDataType {
    enum DataTypeEnum {
        AutoNumber,
        Binary,
        Boolean,
        Datetime,
        Decimal,
        Enumeration,
        HashString,
        Integer,
        Long,
        Nothing,
        Object,
        String,
        Unknown
    }

    DataTypeEnum getType();

    String getObjectType();

    boolean isList();

    boolean isDravivoObject();

    boolean isNothing();

    IMetaEnumeration getEnumeration();
}
