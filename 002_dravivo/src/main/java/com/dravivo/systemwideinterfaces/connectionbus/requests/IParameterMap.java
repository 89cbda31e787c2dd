/*
 * Named query parameters, each a single value, a two-value range or a list of values.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.List;

public interface IParameterMap {
    void put(String name, Object value);

    void putRange(String name, Object rangeValue1, Object rangeValue2);

    void putCollection(String name, List<?> collectionValues);
}
