package de.bellero.adept2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import de.bellero.adept2.util.types.Pair;

/**
 * Helpers to transform collections and maps. The transformations are null-safe: a
 * <code>null</code> source gives <code>null</code>. The results keep the iteration order of the
 * source.
 */
public final class CollectionTools {

	private CollectionTools() {
	}

	private static int sizeOf(Iterable<?> it) {
		// This is only a capacity guess. A plain Iterable has no size, so 10 is used and the
		// result grows as needed.
		return it instanceof Collection ? ((Collection<?>) it).size() : 10;
	}

	/**
	 * @param coll the elements, may be <code>null</code>
	 * @param transformation applied to every element
	 * @return the set of transformed elements
	 */
	public static <S, T> Set<T> transformColl(Iterable<? extends S> coll, Function<? super S, ? extends T> transformation) {
		Set<T> ret = null;
		if (null != coll) {
			// Twice the element count keeps the set below the 0.75 load factor: 100 elements get
			// capacity 200 and resize only after 150. Equal transformed elements collapse, so the
			// set may be smaller than the source.
			ret = new LinkedHashSet<>(sizeOf(coll) * 2);
			for (S s : coll) {
				ret.add(transformation.apply(s));
			}
		}
		return ret;
	}

	/**
	 * @param coll the elements, may be <code>null</code>
	 * @param transformation applied to every element
	 * @return the list of transformed elements
	 */
	public static <S, T> List<T> transformList(Iterable<? extends S> coll, Function<? super S, ? extends T> transformation) {
		List<T> ret = null;
		if (null != coll) {
			ret = new ArrayList<>(sizeOf(coll));
			for (S s : coll) {
				ret.add(transformation.apply(s));
			}
		}
		return ret;
	}

	/**
	 * @param coll the collection, may be <code>null</code>
	 * @param transformation gives the key and the value for every element
	 * @return the map of the keys and values; a later element replaces an earlier one with the same
	 *         key
	 */
	public static <S, K, V> HashMap<K, V> transformCollToMap(Collection<? extends S> coll,
			Function<? super S, ? extends Pair<? extends K, ? extends V>> transformation) {
		// HashMap::new receives the element count as its initial capacity.
		return transformCollToMap(coll, HashMap::new, transformation);
	}

	/**
	 * @param coll the collection, may be <code>null</code>
	 * @param mapFactory creates the resulting map for the given number of elements
	 * @param transformation gives the key and the value for every element
	 * @return the map of the keys and values; a later element replaces an earlier one with the same
	 *         key
	 */
	public static <S, K, V, M extends Map<K, V>> M transformCollToMap(Collection<? extends S> coll, IntFunction<M> mapFactory,
			Function<? super S, ? extends Pair<? extends K, ? extends V>> transformation) {
		M ret = null;
		if (null != coll) {
			ret = mapFactory.apply(coll.size());
			for (S s : coll) {
				Pair<? extends K, ? extends V> pair = transformation.apply(s);
				// A null pair from the transformation fails with a NullPointerException. For equal
				// keys the last element wins.
				ret.put(pair.getFirst(), pair.getSecond());
			}
		}
		return ret;
	}

	/**
	 * @param map the map, may be <code>null</code>
	 * @param keyTransformation applied to every key
	 * @param valueTransformation applied to every value
	 * @return the map of transformed keys and values
	 */
	public static <K, V, K2, V2> Map<K2, V2> transformMap(Map<? extends K, ? extends V> map,
			Function<? super K, ? extends K2> keyTransformation, Function<? super V, ? extends V2> valueTransformation) {
		// LinkedHashMap keeps the entry order of the source map.
		return transformMap(map, LinkedHashMap::new, keyTransformation, valueTransformation);
	}

	/**
	 * @param map the map, may be <code>null</code>
	 * @param mapFactory creates the resulting map for the given number of entries
	 * @param keyTransformation applied to every key
	 * @param valueTransformation applied to every value
	 * @return the map of transformed keys and values
	 */
	public static <K, V, K2, V2, M extends Map<K2, V2>> M transformMap(Map<? extends K, ? extends V> map, IntFunction<M> mapFactory,
			Function<? super K, ? extends K2> keyTransformation, Function<? super V, ? extends V2> valueTransformation) {
		M ret = null;
		if (null != map) {
			ret = mapFactory.apply(map.size());
			for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
				// Keys that transform to equal values overwrite each other, so the result can have
				// fewer entries than the source.
				ret.put(keyTransformation.apply(e.getKey()), valueTransformation.apply(e.getValue()));
			}
		}
		return ret;
	}

	/**
	 * @param map the map, may be <code>null</code>
	 * @param transformation applied to every entry
	 * @return the list of transformed entries
	 */
	public static <K, V, T> List<T> transformMapToList(Map<K, V> map, Function<? super Map.Entry<K, V>, ? extends T> transformation) {
		List<T> ret = null;
		if (null != map) {
			ret = new ArrayList<>(map.size());
			for (Map.Entry<K, V> e : map.entrySet()) {
				ret.add(transformation.apply(e));
			}
		}
		return ret;
	}

	/**
	 * @param coll the collection, may be <code>null</code>
	 * @return a new list of the elements that are not <code>null</code>
	 */
	public static <T> List<T> removeNullElements(Collection<? extends T> coll) {
		List<T> ret = null;
		if (null != coll) {
			ret = new ArrayList<>(coll.size());
			for (T t : coll) {
				// Only null elements are dropped. The source collection is left unchanged.
				if (null != t) {
					ret.add(t);
				}
			}
		}
		return ret;
	}
}
