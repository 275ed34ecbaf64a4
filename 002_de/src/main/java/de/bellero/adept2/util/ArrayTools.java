package de.bellero.adept2.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Helpers for arrays. The conversions are null-safe: a <code>null</code> array or collection gives
 * <code>null</code>.
 */
public final class ArrayTools {

	/**
	 * Wraps an array so that it can be used as a key in hash based collections: two wrappers are
	 * equal when their arrays have equal elements in the same order.
	 *
	 * @param <T> the element type
	 */
	public static class ArrayWrapper<T> {

		private final T[] array;

		/**
		 * @param array the wrapped array; it must not be changed while the wrapper is in use
		 */
		public ArrayWrapper(T[] array) {
			// Only the reference is kept. The hash is computed from the contents on every call, so
			// changing the array while it is a key makes the entry unfindable.
			this.array = ArgChecks.notNull(array, "array");
		}

		/**
		 * @return the wrapped array
		 */
		public T[] getArray() {
			return array;
		}

		@Override
		public int hashCode() {
			// The deep variants compare nested arrays by content, not by identity.
			return Arrays.deepHashCode(array);
		}

		@Override
		public boolean equals(Object obj) {
			// The component type is ignored, so a String[] {"a"} wrapper equals an Object[] {"a"}
			// wrapper.
			return obj instanceof ArrayWrapper && Arrays.deepEquals(array, ((ArrayWrapper<?>) obj).array);
		}

		@Override
		public String toString() {
			return Arrays.toString(array);
		}
	}

	private ArrayTools() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] newArray(Class<?> componentType, int length) {
		// Array.newInstance creates an array of the real component type, so callers get e.g. a
		// String[] rather than an Object[].
		return (T[]) Array.newInstance(componentType, length);
	}

	/**
	 * @param elements the elements
	 * @return the elements as an array
	 */
	@SafeVarargs
	public static <T> T[] toArray(T... elements) {
		// Varargs pass the array itself, so an array argument is returned as the same instance,
		// not a copy.
		return elements;
	}

	/**
	 * @param coll the collection, may be <code>null</code>
	 * @param cls the component type of the result
	 * @return the elements of the collection in iteration order
	 */
	public static <T> T[] toArray(Collection<? extends T> coll, Class<T> cls) {
		T[] ret = null;
		if (null != coll) {
			ret = coll.toArray(newArray(cls, coll.size()));
		}
		return ret;
	}

	/**
	 * @param arr the array, may be <code>null</code>
	 * @return a modifiable list of the elements of the array
	 */
	public static <T> List<T> toList(T[] arr) {
		List<T> ret = null;
		if (null != arr) {
			// Arrays.asList has a fixed size and is backed by arr, so it is copied into an
			// ArrayList to make the list modifiable and independent.
			ret = new ArrayList<>(Arrays.asList(arr));
		}
		return ret;
	}

	/**
	 * @param arr the array, may be <code>null</code>
	 * @return a modifiable set of the elements of the array in their order
	 */
	public static <T> Set<T> toSet(T[] arr) {
		Set<T> ret = null;
		if (null != arr) {
			// Duplicates are dropped, and each element keeps the position of its first occurrence.
			ret = new LinkedHashSet<>(Arrays.asList(arr));
		}
		return ret;
	}

	/**
	 * @param arr the array, may be <code>null</code>
	 * @param transformation applied to every element
	 * @return the transformed elements as a list
	 */
	public static <S, T> List<T> transformToList(S[] arr, Function<? super S, ? extends T> transformation) {
		List<T> ret = null;
		if (null != arr) {
			ret = new ArrayList<>(arr.length);
			for (S s : arr) {
				ret.add(transformation.apply(s));
			}
		}
		return ret;
	}

	/**
	 * @param arr the array, may be <code>null</code>
	 * @param transformation applied to every element
	 * @return the transformed elements as a set in their order
	 */
	public static <S, T> Set<T> transformToSet(S[] arr, Function<? super S, ? extends T> transformation) {
		Set<T> ret = null;
		if (null != arr) {
			// The capacity of twice the length keeps the default load factor of 0.75 from forcing
			// a rehash. Results that come out equal collapse into one.
			ret = new LinkedHashSet<>(arr.length * 2);
			for (S s : arr) {
				ret.add(transformation.apply(s));
			}
		}
		return ret;
	}

	/**
	 * @param coll the collection, may be <code>null</code>
	 * @param transformation applied to every element
	 * @param cls the component type of the result
	 * @return the transformed elements as an array
	 */
	public static <S, T> T[] transformToArray(Collection<? extends S> coll, Function<? super S, ? extends T> transformation,
			Class<T> cls) {
		T[] ret = null;
		if (null != coll) {
			ret = newArray(cls, coll.size());
			int i = 0;
			for (S s : coll) {
				ret[i++] = transformation.apply(s);
			}
		}
		return ret;
	}

	/**
	 * @param arr the array
	 * @param element the element to look for, may be <code>null</code>
	 * @return whether the array contains an element equal to the given one
	 */
	public static <T> boolean contains(T[] arr, T element) {
		boolean ret = false;
		if (null != arr) {
			for (int i = 0; !ret && i < arr.length; i++) {
				ret = Objects.equals(arr[i], element);
			}
		}
		return ret;
	}

	/**
	 * @param arr the array, may be <code>null</code>
	 * @param element the element to look for
	 * @return whether the array contains the element
	 */
	public static boolean contains(int[] arr, int element) {
		boolean ret = false;
		if (null != arr) {
			for (int i = 0; !ret && i < arr.length; i++) {
				ret = arr[i] == element;
			}
		}
		return ret;
	}

	/**
	 * @param a the first array
	 * @param b the second array
	 * @return whether both arrays contain the same elements in the same numbers, in any order
	 */
	public static <T> boolean equalsIgnoreOrder(T[] a, T[] b) {
		if (a == b) {
			return true;
		}
		if (null == a || null == b || a.length != b.length) {
			return false;
		}
		Map<T, Integer> counts = new HashMap<>();
		for (T t : a) {
			// Each element's count is its multiplicity in a. Null elements are allowed as HashMap
			// keys.
			counts.merge(t, 1, Integer::sum);
		}
		for (T t : b) {
			Integer c = counts.get(t);
			if (null == c) {
				return false;
			}
			// A count is removed when it reaches zero, so a missing key means b holds more of that
			// element than a. For example, {x,x,y} against {x,y,y} fails on the second y.
			if (c == 1) {
				counts.remove(t);
			}
			else {
				counts.put(t, c - 1);
			}
		}
		return counts.isEmpty();
	}

	/**
	 * @param first the first array
	 * @param second the elements to append
	 * @return a new array with the elements of <code>first</code> followed by <code>second</code>;
	 *         its component type is that of <code>first</code>
	 */
	@SafeVarargs
	public static <T> T[] join(T[] first, T... second) {
		// copyOf keeps the component type of first, so an element of second that cannot be stored
		// in it makes arraycopy throw ArrayStoreException.
		T[] ret = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, ret, first.length, second.length);
		return ret;
	}

	/**
	 * @param arrays the arrays to concatenate; <code>null</code> entries are skipped
	 * @return a new array with the elements of all arrays in their order; its component type is the
	 *         component type of the array of arrays' component type
	 */
	public static <T> T[] join(T[][] arrays) {
		int length = 0;
		for (T[] arr : arrays) {
			if (null != arr) {
				length += arr.length;
			}
		}
		// The component type of the component type is used: for a String[][] the result is a
		// String[], even if every entry is null.
		T[] ret = newArray(arrays.getClass().getComponentType().getComponentType(), length);
		int pos = 0;
		for (T[] arr : arrays) {
			if (null != arr) {
				System.arraycopy(arr, 0, ret, pos, arr.length);
				pos += arr.length;
			}
		}
		return ret;
	}

	/**
	 * @param arr the array
	 * @param index a position in the array
	 * @return a new array with the elements before the position
	 */
	public static <T> T[] before(T[] arr, int index) {
		// The element at index is not included.
		return Arrays.copyOfRange(arr, 0, index);
	}

	/**
	 * @param arr the array
	 * @param index a position in the array
	 * @return a new array with the elements after the position
	 */
	public static <T> T[] after(T[] arr, int index) {
		// Index arr.length - 1 gives an empty array.
		return Arrays.copyOfRange(arr, index + 1, arr.length);
	}

	/**
	 * @param arr the array
	 * @param index the position of the element to remove
	 * @return a new array without the element at the position
	 */
	public static <T> T[] removeElement(T[] arr, int index) {
		ArgChecks.index(index, arr.length, "index");
		T[] ret = newArray(arr.getClass().getComponentType(), arr.length - 1);
		System.arraycopy(arr, 0, ret, 0, index);
		// For length 5 and index 1, one element is copied before the gap and 5 - 1 - 1 = 3 after
		// it.
		System.arraycopy(arr, index + 1, ret, index, arr.length - index - 1);
		return ret;
	}
}
