/*
 * Tests for an array of any component type; null is none.
 */
package com.dravivo.shared.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isArray(Object object) {
        return object != null && object.getClass().isArray();
    }
}
