package de.bellero.adept2.util;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Checks of method arguments. Each check throws a {@link NullArgumentException} when the argument
 * is <code>null</code> where it must not be, or an {@link IllegalArgumentException} when it breaks
 * the checked rule; the message names the parameter. The checks that pass return the argument, so
 * they can be used in assignments.
 */
public final class ArgChecks {

	/**
	 * The class only holds static checks and cannot be instantiated.
	 */
	private ArgChecks() {
	}

	private static NullArgumentException nullArg(String name) {
		// For example, name "id" gives "The parameter 'id' must not be null!".
		return new NullArgumentException(String.format("The parameter '%s' must not be null!", name));
	}

	private static IllegalArgumentException illegalArg(String name, String rule) {
		// The rule text completes the sentence: name "size" with rule "must not be negative, but
		// is -1" gives "The parameter 'size' must not be negative, but is -1!".
		return new IllegalArgumentException(String.format("The parameter '%s' %s!", name, rule));
	}

	/**
	 * @param obj the argument
	 * @param name the name of the parameter
	 * @return <code>obj</code>
	 * @throws NullArgumentException if <code>obj</code> is <code>null</code>
	 */
	public static <T> T notNull(T obj, String name) {
		if (null == obj) {
			throw nullArg(name);
		}
		return obj;
	}

	/**
	 * @param str the argument
	 * @param name the name of the parameter
	 * @return <code>str</code>
	 * @throws IllegalArgumentException if <code>str</code> is <code>null</code> or empty
	 */
	public static String notEmpty(String str, String name) {
		// The null check comes first, so null throws NullArgumentException from notNull and not
		// the "must not be empty" message.
		notNull(str, name);
		if (str.isEmpty()) {
			throw illegalArg(name, "must not be empty");
		}
		return str;
	}

	/**
	 * @param arr the argument
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> is <code>null</code> or empty
	 */
	public static <T> T[] notEmpty(T[] arr, String name) {
		notNull(arr, name);
		if (0 == arr.length) {
			throw illegalArg(name, "must not be empty");
		}
		return arr;
	}

	/**
	 * @param arr the argument
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> is <code>null</code> or empty
	 */
	public static byte[] notEmpty(byte[] arr, String name) {
		notNull(arr, name);
		if (0 == arr.length) {
			throw illegalArg(name, "must not be empty");
		}
		return arr;
	}

	/**
	 * @param coll the argument
	 * @param name the name of the parameter
	 * @return <code>coll</code>
	 * @throws IllegalArgumentException if <code>coll</code> is <code>null</code> or empty
	 */
	public static <C extends Collection<?>> C notEmpty(C coll, String name) {
		notNull(coll, name);
		if (coll.isEmpty()) {
			throw illegalArg(name, "must not be empty");
		}
		return coll;
	}

	/**
	 * @param map the argument
	 * @param name the name of the parameter
	 * @return <code>map</code>
	 * @throws IllegalArgumentException if <code>map</code> is <code>null</code> or empty
	 */
	public static <M extends Map<?, ?>> M notEmpty(M map, String name) {
		notNull(map, name);
		if (map.isEmpty()) {
			throw illegalArg(name, "must not be empty");
		}
		return map;
	}

	/**
	 * @param str the argument
	 * @param name the name of the parameter
	 * @return <code>str</code>
	 * @throws IllegalArgumentException if <code>str</code> is not <code>null</code>, but empty
	 */
	public static String nullOrNotEmpty(String str, String name) {
		// Unlike notEmpty, null passes here. Only a non-null empty string is rejected.
		if (null != str && str.isEmpty()) {
			throw illegalArg(name, "must either be null or not empty");
		}
		return str;
	}

	/**
	 * @param str the argument
	 * @param name the name of the parameter
	 * @return <code>str</code>
	 * @throws IllegalArgumentException if <code>str</code> is <code>null</code>, empty or consists of
	 *             whitespace only
	 */
	public static String notBlank(String str, String name) {
		notNull(str, name);
		// String.trim removes only characters up to U+0020, so a string holding just a
		// non-breaking space counts as not blank.
		if (str.trim().isEmpty()) {
			throw illegalArg(name, "must not be blank");
		}
		return str;
	}

	/**
	 * @param arr the argument
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> or one of its elements is <code>null</code>
	 */
	public static <T> T[] noNulls(T[] arr, String name) {
		notNull(arr, name);
		for (int i = 0; i < arr.length; i++) {
			if (null == arr[i]) {
				// The parameter name carries the position, e.g. "arr[2]", and the null case throws
				// NullArgumentException.
				throw nullArg(name + "[" + i + "]");
			}
		}
		return arr;
	}

	/**
	 * @param coll the argument
	 * @param name the name of the parameter
	 * @return <code>coll</code>
	 * @throws IllegalArgumentException if <code>coll</code> or one of its elements is
	 *             <code>null</code>
	 */
	public static <C extends Collection<?>> C noNulls(C coll, String name) {
		notNull(coll, name);
		for (Object o : coll) {
			if (null == o) {
				// A collection has no positions, so the message names only the parameter, and this
				// throws IllegalArgumentException, unlike the array variant.
				throw illegalArg(name, "must not contain null elements");
			}
		}
		return coll;
	}

	/**
	 * @param arr the argument
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> or one of its elements is <code>null</code>
	 *             or empty
	 */
	public static String[] noEmptys(String[] arr, String name) {
		// Nulls are rejected first so that arr[i].isEmpty() cannot throw a NullPointerException.
		noNulls(arr, name);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].isEmpty()) {
				throw illegalArg(name + "[" + i + "]", "must not be empty");
			}
		}
		return arr;
	}

	/**
	 * @param map the argument
	 * @param name the name of the parameter
	 * @return <code>map</code>
	 * @throws IllegalArgumentException if <code>map</code> is <code>null</code> or has a
	 *             <code>null</code> key
	 */
	public static <M extends Map<?, ?>> M noNullKey(M map, String name) {
		notNull(map, name);
		// The keys are scanned instead of calling containsKey(null), which some Map
		// implementations reject with an exception.
		for (Object key : map.keySet()) {
			if (null == key) {
				throw illegalArg(name, "must not contain a null key");
			}
		}
		return map;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is negative
	 */
	public static int notNegative(int value, String name) {
		if (value < 0) {
			throw illegalArg(name, "must not be negative, but is " + value);
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is negative
	 */
	public static long notNegative(long value, String name) {
		if (value < 0) {
			throw illegalArg(name, "must not be negative, but is " + value);
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is negative
	 */
	public static double notNegative(double value, String name) {
		// NaN < 0 is false, so NaN passes, and so does -0.0.
		if (value < 0) {
			throw illegalArg(name, "must not be negative, but is " + value);
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is not greater than 0
	 */
	public static int positive(int value, String name) {
		if (value <= 0) {
			throw illegalArg(name, "must be positive, but is " + value);
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is not greater than 0
	 */
	public static long positive(long value, String name) {
		if (value <= 0) {
			throw illegalArg(name, "must be positive, but is " + value);
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is 0
	 */
	public static long notZero(long value, String name) {
		if (0 == value) {
			throw illegalArg(name, "must not be 0");
		}
		return value;
	}

	/**
	 * @param value the argument
	 * @param min the smallest allowed value
	 * @param name the name of the parameter
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is less than <code>min</code>
	 */
	public static double min(double value, double min, String name) {
		// As with notNegative, NaN passes because every comparison with it is false.
		if (value < min) {
			throw illegalArg(name, "must be at least " + min + ", but is " + value);
		}
		return value;
	}

	/**
	 * @param index the argument
	 * @param size the size of the indexed range
	 * @param name the name of the parameter
	 * @return <code>index</code>
	 * @throws IllegalArgumentException if <code>index</code> is not in [0, size)
	 */
	public static int index(int index, int size, String name) {
		// The upper bound is exclusive. Size 3 allows 0, 1 and 2, and size 0 allows no index at
		// all.
		if (index < 0 || index >= size) {
			throw illegalArg(name, "must be an index in [0, " + size + "), but is " + index);
		}
		return index;
	}

	/**
	 * @param arr the argument
	 * @param length the required length
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> is <code>null</code> or does not have the
	 *             required length
	 */
	public static <T> T[] length(T[] arr, int length, String name) {
		notNull(arr, name);
		if (arr.length != length) {
			throw illegalArg(name, "must have the length " + length + ", but has " + arr.length);
		}
		return arr;
	}

	/**
	 * Same as {@link #length(Object[], int, String)}.
	 *
	 * @param arr the argument
	 * @param length the required length
	 * @param name the name of the parameter
	 * @return <code>arr</code>
	 * @throws IllegalArgumentException if <code>arr</code> is <code>null</code> or does not have the
	 *             required length
	 */
	public static <T> T[] arrayLength(T[] arr, int length, String name) {
		// Kept as a second name for length.
		return length(arr, length, name);
	}

	/**
	 * @param violated whether the argument breaks the rule
	 * @param name the name of the parameter
	 * @param message what is wrong with it
	 * @throws IllegalArgumentException if <code>violated</code> is true
	 */
	public static void check(boolean violated, String name, String message) {
		if (violated) {
			// This message has its own format, "Illegal parameter 'x': message", with no trailing
			// "!".
			throw new IllegalArgumentException(String.format("Illegal parameter '%s': %s", name, message));
		}
	}

	/**
	 * @param value the argument
	 * @param name the name of the parameter
	 * @param test the rule the argument must satisfy
	 * @param expected a description of the rule, e.g. "XML Schema ID datatype"
	 * @return <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is <code>null</code> or fails the test
	 */
	public static <T> T testNn(T value, String name, Predicate<? super T> test, String expected) {
		notNull(value, name);
		if (!test.test(value)) {
			// The value is shown with its toString, so the message can reveal its content.
			throw illegalArg(name, "must be a valid " + expected + ", but is '" + value + "'");
		}
		return value;
	}
}
