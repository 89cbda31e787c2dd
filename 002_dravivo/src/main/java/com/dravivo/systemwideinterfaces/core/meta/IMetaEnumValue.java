/*
 * One enumeration value: its identifier, its caption translation key and its image.
 */
package com.dravivo.systemwideinterfaces.core.meta;

public interface IMetaEnumValue {
    String getIdentifier();

    String getI18NCaptionKey();

    String getImage();
}
