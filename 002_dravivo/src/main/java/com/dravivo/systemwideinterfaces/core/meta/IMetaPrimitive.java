/*
 * Describes an entity attribute. It gives the name, PrimitiveType, length and owning meta object,
 * the enumeration and its values, and the decimal and date-localization flags. It also gives
 * whether the attribute is virtual and the action name used for a virtual attribute.
 */
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.Collection;
import java.util.UUID;

public interface IMetaPrimitive {
    enum PrimitiveType {
        AutoNumber, Binary, Boolean, Currency, DateTime, Decimal, Enum, Float, Integer, Long, String, HashString
    }

    enum ValueType {
        StoredValue, CalculatedValue, MappedValue
    }

    String getName();

    PrimitiveType getType();

    int getLength();

    IMetaObject getParent();

    boolean isVirtual();

    String getVirtualActionName();

    boolean shouldLocalizeDate();

    Collection<? extends IMetaEnumValue> getEnumValues();

    IMetaEnumeration getEnumeration();

    boolean isDecimal();

    UUID getModelGUID();
}
