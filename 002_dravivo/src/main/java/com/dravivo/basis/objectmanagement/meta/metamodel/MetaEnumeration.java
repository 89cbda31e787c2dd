/*
 * A named model enumeration that collects its values one at a time and hands them out as a
 * read-only map.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaEnumeration implements IMetaEnumeration {

	private final String name;

	/**
	 * Keyed by identifier, in the order of the model.
	 */
	private final Map<String, IMetaEnumValue> enumValues = new LinkedHashMap<>();

	public MetaEnumeration(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addEnumerationValue(MetaEnumValue value) {
		// A value whose identifier is already present replaces the earlier one but keeps its place
		// in the order.
		enumValues.put(value.getIdentifier(), value);
	}

	@Override
	public Map<String, IMetaEnumValue> getEnumValues() {
		// A view, not a copy: values added later show through it, and callers cannot change it.
		return Collections.unmodifiableMap(enumValues);
	}

	@Override
	public String toString() {
		return String.format("[MetaEnumeration: name=%s]", name);
	}
}
