package com.dravivo.connectionbus.mapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Implementation of a bi-directional map, that allows easy lookup by key and by
 * value. The keys and values are unique within the Map.
 *
 */
class HashBiMap<K, V> {

	/**
	 * Both maps always hold the same pairs, so every change must update both.
	 */
	private final HashMap<V, K> inversed = new HashMap<>();
	private final HashMap<K, V> forward = new HashMap<>();

	/**
	 *
	 * @param key
	 * @param value
	 * @exception IllegalArgumentException
	 *              if the key/value is already set with a different pair
	 * @return the value when the pair already existed, otherwise the previous
	 *         forward value
	 */
	public V put(K key, V value) {
		boolean containsKey = forward.containsKey(key);
		boolean containsValue = inversed.containsKey(value);

		// Re-putting an identical pair is a no-op; any other clash on key or value throws.
		if (containsKey && Objects.equals(forward.get(key), value)) {
			// existing pair, nothing to do
			return value;
		} else if (containsKey || containsValue) {
			throw new IllegalArgumentException("value/key is already used");
		} else {
			inversed.put(value, key);
			// The key is new here, so this returns null.
			return forward.put(key, value);
		}
	}

	public V computeIfAbsent(K key, Supplier<V> mappingFunction) {
		Objects.requireNonNull(mappingFunction);

		V v;
		// If the supplier returns null, nothing is stored and null is returned.
		if ((v = get(key)) == null) {
			V newValue;
			if ((newValue = mappingFunction.get()) != null) {
				put(key, newValue);
				return newValue;
			}
		}

		return v;
	}

	public V get(K key) {
		return forward.get(key);
	}

	public boolean containsValue(V value) {
		return inversed.containsKey(value);
	}

	public Set<V> valueSet() {
		return Collections.unmodifiableSet(inversed.keySet());
	}

	public K getKeyByValue(V value) {
		return inversed.get(value);
	}

}
