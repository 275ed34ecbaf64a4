package de.bellero.adept2.util.types;

import java.util.Objects;

/**
 * An immutable pair of two values, either of which may be <code>null</code>. Two pairs are equal
 * when both of their components are equal.
 *
 * @param <A> type of the first component
 * @param <B> type of the second component
 */
public class Pair<A, B> {

	/** the first component */
	protected A first;

	/** the second component */
	protected B second;

	/**
	 * Creates a pair of the two given values.
	 *
	 * @param first the first component
	 * @param second the second component
	 */
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * For subclasses that restore their components themselves (deserialisation).
	 */
	protected Pair() {
	}

	/**
	 * Creates a pair of the two given values, letting the compiler infer the types.
	 *
	 * @param first the first component
	 * @param second the second component
	 * @return the new pair
	 */
	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<>(first, second);
	}

	/**
	 * @return the first component
	 */
	public A getFirst() {
		return first;
	}

	/**
	 * @return the second component
	 */
	public B getSecond() {
		return second;
	}

	@Override
	public int hashCode() {
		// A null component hashes as 0, and the order of the components matters: pair(1, 2) gives
		// 31 * 1 + 2 = 33, pair(2, 1) gives 63.
		return 31 * Objects.hashCode(first) + Objects.hashCode(second);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The instanceof check lets a SerialisablePair equal a Pair with equal components.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public String toString() {
		// Null components print as "null".
		return "(" + first + ", " + second + ")";
	}
}
