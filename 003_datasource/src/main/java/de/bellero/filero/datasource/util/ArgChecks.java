package de.bellero.filero.datasource.util;

import java.util.Collection;
import java.util.Map;

/**
 * Checks of method arguments. A {@code null} where none is allowed gives a {@link NullPointerException}, any other
 * violation an {@link IllegalArgumentException}; both name the offending argument.
 */
public final class ArgChecks {

	private ArgChecks() {
	}

	/**
	 * @return the given value, so that the check can be used inline (e.g. in a {@code super(...)} call)
	 * @throws NullPointerException if the value is null
	 */
	public static <T> T notNull(T value, String name) {
		if (value == null) {
			// The message names the argument, e.g. 'configuration' must not be null.
			throw new NullPointerException(String.format("'%s' must not be null", name));
		}
		return value;
	}

	/**
	 * @throws NullPointerException if the string is null
	 * @throws IllegalArgumentException if the string is empty
	 */
	public static String notEmpty(String value, String name) {
		notNull(value, name);
		// Whitespace-only strings pass here; notBlank rejects them.
		if (value.isEmpty()) {
			throw new IllegalArgumentException(String.format("'%s' must not be empty", name));
		}
		return value;
	}

	/**
	 * @throws NullPointerException if the collection is null
	 * @throws IllegalArgumentException if the collection is empty
	 */
	public static <C extends Collection<?>> C notEmpty(C values, String name) {
		notNull(values, name);
		if (values.isEmpty()) {
			throw new IllegalArgumentException(String.format("'%s' must not be empty", name));
		}
		return values;
	}

	/**
	 * @throws NullPointerException if the array is null
	 * @throws IllegalArgumentException if the array is empty
	 */
	public static <T> T[] notEmpty(T[] values, String name) {
		notNull(values, name);
		if (values.length == 0) {
			throw new IllegalArgumentException(String.format("'%s' must not be empty", name));
		}
		return values;
	}

	/**
	 * @throws NullPointerException if the string is null
	 * @throws IllegalArgumentException if the string is empty or consists of whitespace only
	 */
	public static String notBlank(String value, String name) {
		notNull(value, name);
		// String.trim only strips characters up to U+0020, so other Unicode spaces count as
		// content.
		if (value.trim().isEmpty()) {
			throw new IllegalArgumentException(String.format("'%s' must not be blank", name));
		}
		return value;
	}

	/**
	 * @throws NullPointerException if the array is null or contains null
	 */
	public static <T> T[] noNulls(T[] values, String name) {
		notNull(values, name);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				// The index in the message locates the first null.
				throw new NullPointerException(String.format("'%s' must not contain null (index %d)", name, i));
			}
		}
		return values;
	}

	/**
	 * @throws NullPointerException if the collection is null or contains null
	 */
	public static <C extends Collection<?>> C noNulls(C values, String name) {
		notNull(values, name);
		for (Object value : values) {
			if (value == null) {
				throw new NullPointerException(String.format("'%s' must not contain null", name));
			}
		}
		return values;
	}

	/**
	 * @throws NullPointerException if the map is null or has a null key
	 */
	public static <M extends Map<?, ?>> M noNulls(M values, String name) {
		// Only keys are checked; null values pass.
		return noNullKey(values, name);
	}

	/**
	 * @throws NullPointerException if the map is null or has a null key
	 */
	public static <M extends Map<?, ?>> M noNullKey(M values, String name) {
		notNull(values, name);
		// Iterating avoids containsKey(null), which some maps, such as those from Map.of, refuse
		// with an exception.
		for (Object key : values.keySet()) {
			if (key == null) {
				throw new NullPointerException(String.format("'%s' must not contain a null key", name));
			}
		}
		return values;
	}

	/**
	 * @throws NullPointerException if the array is null
	 * @throws IllegalArgumentException if the array length is outside {@code [min, max]}
	 */
	public static byte[] arrayLength(byte[] values, int min, int max, String name) {
		notNull(values, name);
		// Both bounds are inclusive: min 16 and max 32 accept lengths 16 to 32. If min > max,
		// every array is rejected.
		if (values.length < min || values.length > max) {
			String msg = "the length of '%s' must be between %d and %d, but is %d";
			throw new IllegalArgumentException(String.format(msg, name, min, max, values.length));
		}
		return values;
	}
}
