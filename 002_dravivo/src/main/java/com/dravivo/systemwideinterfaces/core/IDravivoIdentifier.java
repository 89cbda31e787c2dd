/*
 * An object identifier given as a long, together with its object type name.
 */
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoIdentifier {
    long toLong();

    String getObjectType();
}
