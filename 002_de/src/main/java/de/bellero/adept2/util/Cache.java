package de.bellero.adept2.util;

import com.google.common.cache.CacheBuilder;

/**
 * A thread-safe cache of limited size: when it is full, the entries used least recently are evicted.
 * Neither keys nor values may be <code>null</code>. The work is done by Guava's cache.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class Cache<K, V> {

	private final com.google.common.cache.Cache<K, V> cache;

	/**
	 * @param maxSize the maximum number of entries
	 */
	public Cache(long maxSize) {
		ArgChecks.notNegative(maxSize, "maxSize");
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
	}

	/**
	 * @param key the key
	 * @return the cached value or <code>null</code>
	 */
	public V get(K key) {
		return cache.getIfPresent(key);
	}

	/**
	 * @param key the key
	 * @param value the value
	 */
	public void put(K key, V value) {
		cache.put(key, value);
	}

	/**
	 * @param key the key
	 * @return whether a value is cached for the key
	 */
	public boolean containsKey(K key) {
		return cache.asMap().containsKey(key);
	}

	/**
	 * @param key the key
	 * @return the value that was cached for the key or <code>null</code>
	 */
	public V remove(K key) {
		return cache.asMap().remove(key);
	}
}
