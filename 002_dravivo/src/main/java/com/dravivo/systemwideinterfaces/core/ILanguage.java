/*
 * A language: its code, its writing direction, and the object that stores it.
 */
package com.dravivo.systemwideinterfaces.core;

public interface ILanguage {
    String getCode();

    boolean isRightToLeft();

    IDravivoObject getDravivoObject();
}
