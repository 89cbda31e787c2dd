package com.dravivo.connectionbus.data;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

/**
 * Conversions between data table values and the values rows of the query engine hand out.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /**
     * Identifiers become their long value; every other value is returned as it is.
     */
    public static Object convertToRowValue(Object value) {
        if (value instanceof IDravivoIdentifier) {
            return ((IDravivoIdentifier) value).toLong();
        }
        return value;
    }
}
