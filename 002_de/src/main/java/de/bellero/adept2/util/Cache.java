package de.bellero.adept2.util;

import java.util.concurrent.ConcurrentMap;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingConcurrentMap;

/**
 * A thread-safe map of limited size used as a cache: when it is full, the entries used least
 * recently are evicted. Neither keys nor values may be <code>null</code>. The work is done by
 * Guava's cache.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class Cache<K, V> extends ForwardingConcurrentMap<K, V> {

	private final ConcurrentMap<K, V> map;

	/**
	 * @param maxSize the maximum number of entries
	 */
	public Cache(long maxSize) {
		ArgChecks.notNegative(maxSize, "maxSize");
		com.google.common.cache.Cache<K, V> cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
		this.map = cache.asMap();
	}

	@Override
	protected ConcurrentMap<K, V> delegate() {
		return map;
	}
}
