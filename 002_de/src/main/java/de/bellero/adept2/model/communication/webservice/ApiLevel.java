package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the API level that a web service operation (or all operations of a resource class, or
 * all operations returning a type) requires. An operation is described to a caller only when the
 * requested API level is at least the required one.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ApiLevel {

	/** The level that applies where no {@link ApiLevel} is declared and none is requested. */
	public static final Level DEFAULT_API_LEVEL = Level.BASIC;

	/**
	 * @return the required API level
	 */
	Level value();

	/**
	 * The API levels in ascending order.
	 */
	public static enum Level {
		/**
		 * The constants are in ascending order with values 0 to 4, so higher levels always have
		 * higher intValue results.
		 */
		BASIC(0),
		PLUS(1),
		ADVANCED(2),
		EXPERT(3),
		FULL(4);

		private final int value;

		private Level(int value) {
			this.value = value;
		}

		/**
		 * @return the numeric value of the level; higher levels have higher values
		 */
		public int intValue() {
			return value;
		}

		/**
		 * Gets the level for the given string, which is either the name of a level (case is
		 * ignored) or its numeric value.
		 *
		 * @param s the string
		 * @return the level, or <code>null</code> if the string names no level
		 */
		public static Level fromString(String s) {
			// A null string names no level, so it yields null instead of a NullPointerException.
			if (null == s) {
				return null;
			}
			String t = s.trim();
			for (Level l : values()) {
				// The trimmed string matches a name case-insensitively or the exact digits, e.g. "
				// plus " gives PLUS and "2" gives ADVANCED, but "02" gives null.
				if (l.name().equalsIgnoreCase(t) || Integer.toString(l.value).equals(t)) {
					return l;
				}
			}
			return null;
		}
	}
}
