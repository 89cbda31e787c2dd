/*
 * Groups values under keys, creating a list for each key on first put; reading an absent key gives
 * an empty list instead of null.
 */
package com.dravivo.connectionbus.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiValueMap<K, V> {

	private final Map<K, Collection<V>> multimap = new HashMap<>();

	public void put(K key, V value) {
		// Duplicate values are kept, in insertion order.
		multimap.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
	}

	public Collection<V> getCollection(K key) {
		Collection<V> collection = multimap.get(key);
		// A present key returns the stored list itself, not a copy.
		return collection == null ? Collections.emptyList() : collection;
	}

	public Collection<V> remove(Object key) {
		// Returns null for an absent key, unlike getCollection.
		return multimap.remove(key);
	}

	public boolean isEmpty() {
		return multimap.isEmpty();
	}

	public Set<Map.Entry<K, Collection<V>>> entrySet() {
		return multimap.entrySet();
	}

}
