package de.bellero.filero.datasource.ext;

import de.bellero.filero.datasource.FileroSchema;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Interface for controlling caches within an
 * {@link FileroDataSource},
 * i.e. to configure, activate, use, and invalidate the caches.
 */
public interface CacheControl {

    /**
     * Configures the maximum age of cache entries.
     * 
     * @param duration
     *            the maximum age of cache entries, given in {@code timeUnit}
     * 
     * @param timeUnit
     *            the time unit of the given duration
     * 
     * @see #setGlobalMaxAge(Duration)
     */
    default void setGlobalMaxAge(long duration, TimeUnit timeUnit) {
        // The duration is converted to whole milliseconds first, so sub-millisecond parts of finer
        // units are truncated; for example 1500 MICROSECONDS becomes 1 ms.
        setGlobalMaxAge(Duration.ofMillis(timeUnit.toMillis(duration)));
    }

    /**
     * Configures the maximum age of cache entries.
     * 
     * @param maxAge
     *            the maximum age of cache entries
     */
    public void setGlobalMaxAge(Duration maxAge);

    /**
     * Configures the cache to cache values of the given class.
     * 
     * @param fileroClass
     *            the {@link FileroSchema.Class} that should be cached, never
     *            {@code null}
     * 
     * @see #addCachedClass(String)
     */
    default void addCachedClass(FileroSchema.Class fileroClass) {
        // Only the class name is passed on, so caching by schema constant and by name string
        // configure the same entry.
        addCachedClass(fileroClass.name());
    }

    /**
     * Configures the cache to cache values of the given class.
     * 
     * @param className
     *            the name of the class that should be cached, never
     *            {@code null}
     */
    public void addCachedClass(String className);

    /**
     * Invalidates all currently cached values that this instance controls.
     */
    public void invalidateAll();

    /**
     * Invalidates all cached values with the given {@link FileroSchema.Class}
     * as their {@link FileroClass}.
     *
     * @param fileroClass
     *            the {@link FileroSchema.Class} for which cached values shall
     *            be invalidated, never {@code null}
     * 
     * @see #invalidate(String)
     */
    default void invalidate(FileroSchema.Class fileroClass) {
        // Delegates by name, so invalidating via the schema constant and via the name string have
        // the same effect.
        invalidate(fileroClass.name());
    }

    /**
     * Invalidates all cached values with the given {@link FileroClass} name.
     *
     * @param className
     *            the name of the class for which cached values shall be
     *            invalidated, never {@code null}
     */
    public void invalidate(String className);

    /**
     * Invalidates the {@link FileroRecord} with the given ID.
     *
     * @param id
     *            the {@link FileroRecord} ID
     */
    public void invalidate(long id);

    /**
     * Instructs this instance to activate the principals cache.
     */
    public void activatePrincipalsCache();

    /**
     * Invalidates all values of the currently active principals cache.
     */
    public void invalidatePrincipals();

}
