package de.bellero.adept2.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.ForwardingMap;

/**
 * A map of limited size used as a cache: when it is full, the entry used least recently is
 * evicted. Like a <code>HashMap</code> it accepts <code>null</code> keys and values; callers treat
 * a <code>null</code> from {@link #get(Object)} as "not cached". The single operations are
 * synchronised; iterating over the views is not.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class Cache<K, V> extends ForwardingMap<K, V> {

	private final Map<K, V> map;

	/**
	 * @param maxSize the maximum number of entries
	 */
	public Cache(final long maxSize) {
		ArgChecks.notNegative(maxSize, "maxSize");
		// access order: get moves an entry to the end, the eldest entry is the least recently used
		LinkedHashMap<K, V> lru = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// This is called after each insertion. With maxSize 0 every new entry is evicted
				// at once; with maxSize 2 a third key drops the least recently used one.
				return size() > maxSize;
			}
		};
		// In access order even get reorders the entries, so reads need the lock as well as writes.
		this.map = Collections.synchronizedMap(lru);
	}

	@Override
	protected Map<K, V> delegate() {
		return map;
	}
}
