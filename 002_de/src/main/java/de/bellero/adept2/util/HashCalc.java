package de.bellero.adept2.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Calculates hash codes for {@link Object#hashCode()} implementations: the values are fed one after
 * the other, {@link #hashCode()} returns the combined hash. The start value depends on the name of
 * the given class only, so the hash is the same in every virtual machine as long as the fed values'
 * hashes are. Arrays are hashed by their content.
 */
public class HashCalc {

	private static final int FACTOR = 31;

	private int hash;

	/**
	 * @param cls the class whose objects are hashed
	 */
	public HashCalc(Class<?> cls) {
		// String.hashCode is defined by the string's content, unlike the identity hash of a Class,
		// so the start value is the same in every virtual machine.
		this.hash = cls.getName().hashCode();
	}

	/**
	 * @param obj the value to feed, may be <code>null</code> or an array
	 * @return this calculator
	 */
	public HashCalc feed(Object obj) {
		int h;
		// Object[] is tested first and hashed deeply, so nested arrays also count by content. Each
		// primitive array type needs its own branch.
		if (obj instanceof Object[]) {
			h = Arrays.deepHashCode((Object[]) obj);
		}
		else if (obj instanceof byte[]) {
			h = Arrays.hashCode((byte[]) obj);
		}
		else if (obj instanceof int[]) {
			h = Arrays.hashCode((int[]) obj);
		}
		else if (obj instanceof long[]) {
			h = Arrays.hashCode((long[]) obj);
		}
		else if (obj instanceof char[]) {
			h = Arrays.hashCode((char[]) obj);
		}
		else if (obj instanceof boolean[]) {
			h = Arrays.hashCode((boolean[]) obj);
		}
		else if (obj instanceof short[]) {
			h = Arrays.hashCode((short[]) obj);
		}
		else if (obj instanceof float[]) {
			h = Arrays.hashCode((float[]) obj);
		}
		else if (obj instanceof double[]) {
			h = Arrays.hashCode((double[]) obj);
		}
		else {
			h = Objects.hashCode(obj);
		}
		// Overflow wraps silently, and the feeding order matters. From start s, feeding 1 then 2
		// gives 961*s + 33, while feeding 2 then 1 gives 961*s + 63.
		hash = FACTOR * hash + h;
		return this;
	}

	/**
	 * @param value the value to feed
	 * @return this calculator
	 */
	public HashCalc feed(int value) {
		hash = FACTOR * hash + value;
		return this;
	}

	/**
	 * @param value the value to feed
	 * @return this calculator
	 */
	public HashCalc feed(long value) {
		return feed(Long.hashCode(value));
	}

	/**
	 * @param value the value to feed
	 * @return this calculator
	 */
	public HashCalc feed(boolean value) {
		return feed(Boolean.hashCode(value));
	}

	/**
	 * @return the hash of the values fed so far
	 */
	@Override
	public int hashCode() {
		return hash;
	}

	/**
	 * Calculators are equal if they have the same hash.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof HashCalc && ((HashCalc) obj).hash == hash;
	}
}
