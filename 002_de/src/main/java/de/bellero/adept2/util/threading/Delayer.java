package de.bellero.adept2.util.threading;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.bellero.adept2.util.LoggerTools;

/**
 * Slows down repeated failures of the same originator (e.g. a thread or a user name that fails to
 * authenticate): the first failures pass undelayed, each further one waits twice as long as the one
 * before (1 s, 2 s, 4 s, ... up to a minute). A key without failures for a quarter of an hour starts
 * afresh.
 *
 * @param <T> the type of the originators
 */
public class Delayer<T> {

	/** the first delay in milliseconds */
	private static final long BASE_DELAY = 1000L;

	/** the longest delay in milliseconds */
	private static final long MAX_DELAY = 60_000L;

	private final String name;
	private final int undelayedTries;
	private final Cache<T, AtomicInteger> failures;
	private final Logger logger = LoggerTools.getLogger(Delayer.class);

	/**
	 * @param name the name of the delayer for logging
	 * @param undelayedTries the number of failures that pass without delay
	 */
	public Delayer(String name, int undelayedTries) {
		this.name = name;
		this.undelayedTries = undelayedTries;
		// Expiry counts from the last write, which delay() renews on each failure.
		this.failures = CacheBuilder.newBuilder().expireAfterWrite(15, TimeUnit.MINUTES).build();
	}

	/**
	 * Counts a failure of the originator and waits as long as its number of failures demands.
	 *
	 * @param key the originator
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void delay(T key) throws InterruptedException {
		// computeIfAbsent makes concurrent first failures of a key share one counter.
		AtomicInteger count = failures.asMap().computeIfAbsent(key, k -> new AtomicInteger());
		int n = count.incrementAndGet();
		// renew the entry so its expiry counts from this failure
		failures.put(key, count);
		int over = n - undelayedTries;
		if (over > 0) {
			// The shift is over - 1: over 1 waits 1 s, over 6 waits 32 s, over 7 would be 64 s and
			// is capped. Larger values skip the shift, so it never wraps. With undelayedTries 3
			// the 4th failure waits 1 s.
			long delay = over > 7 ? MAX_DELAY : Math.min(MAX_DELAY, BASE_DELAY << (over - 1));
			logger.fine(String.format("%s: failure %d of '%s', delaying %d ms.", name, n, key, delay));
			// Blocks the calling thread; an interrupt ends the wait with InterruptedException.
			Thread.sleep(delay);
		}
	}
}
