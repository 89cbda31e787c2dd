/*
 * Exposes only a user's name.
 */
package com.dravivo.systemwideinterfaces.core;

public interface IUser {
    String getName();
}
