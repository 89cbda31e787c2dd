/*
 * Stores named query parameters, each wrapped in a ParameterValueInfo that records whether it
 * holds a single value, a range or a collection. The put, putRange and putCollection methods each
 * replace any earlier entry under the same name, and getParameterValueInfo returns null for an
 * unknown name.
 */
package com.dravivo.connectionbus.retrieve.parameters;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap implements IParameterMap {

	private Map<String, ParameterValueInfo> parameters = new HashMap<>();

	public ParameterValueInfo getParameterValueInfo(final String name) {
		return parameters.get(name);
	}

	@Override
	public void put(final String name, final Object value) {
		parameters.put(name, ParameterValueInfo.single(value));
	}

	public void putRange(final String name, final Object rangeValue1, final Object rangeValue2) {
		parameters.put(name, ParameterValueInfo.range(rangeValue1, rangeValue2));
	}

	public void putCollection(final String name, final List<?> collectionValues) {
		parameters.put(name, ParameterValueInfo.collection(collectionValues));
	}

	public Set<Map.Entry<String, ParameterValueInfo>> entrySet() {
		// The view follows later puts but rejects changes made through it.
		return Collections.unmodifiableSet(parameters.entrySet());
	}

}
