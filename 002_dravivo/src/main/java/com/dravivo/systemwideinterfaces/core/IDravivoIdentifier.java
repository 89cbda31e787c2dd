package com.dravivo.systemwideinterfaces.core;

public interface IDravivoIdentifier {
    String getObjectType();

    long toLong();
}
