package de.bellero.adept2.core.processmanager.storage.cachingstorage;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The cache used when caching is disabled: a map that keeps nothing. Putting an entry has no
 * effect, so every lookup misses and reaches the storage.
 * 
 * @param <K>
 *            The type of the keys.
 * @param <V>
 *            The type of the values.
 */
public class NullCache<K, V> extends AbstractMap<K, V> {

	/**
	 * Keeps nothing.
	 * 
	 * @return <code>null</code>, since no previous value is kept.
	 */
	@Override
	public V put(K key, V value) {
		// Nothing is stored, so every put reports no previous value, even for a key put just
		// before.
		return null;
	}

	/**
	 * @return An empty set: the cache keeps no entries.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// AbstractMap derives get, containsKey and size from this set, so every lookup returns
		// null and the size is 0.
		return Collections.emptySet();
	}
}
