package de.bellero.adept2.base.dbaccess.model;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Comparisons of column names as databases treat unquoted identifiers: without regard to case.
 */
final class ColumnSet {

	private ColumnSet() {
		// static helpers only
	}

	/**
	 * @return The column names in lower case as a set.
	 */
	static Set<String> normalise(Iterable<String> columns) {
		// Lower-casing with Locale.ENGLISH keeps "ID" as "id" even under locales such as Turkish.
		// Null entries and a null iterable add nothing.
		Set<String> ret = new TreeSet<>();
		if (columns != null) {
			for (String column : columns) {
				if (column != null) {
					ret.add(column.toLowerCase(Locale.ENGLISH));
				}
			}
		}
		return ret;
	}

	/**
	 * @return Whether both collections name the same columns, in any order and case.
	 */
	static boolean matches(Collection<String> own, Iterable<String> other) {
		return normalise(own).equals(normalise(other));
	}

	/**
	 * @return Whether the collection contains the column in any case.
	 */
	static boolean contains(Collection<String> own, String column) {
		for (String col : own) {
			// A null column never matches, since equalsIgnoreCase(null) is false.
			if (col != null && col.equalsIgnoreCase(column)) {
				return true;
			}
		}
		return false;
	}
}
