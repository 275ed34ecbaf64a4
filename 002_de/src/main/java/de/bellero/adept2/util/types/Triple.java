package de.bellero.adept2.util.types;

import java.util.Objects;

/**
 * An immutable triple of three values, any of which may be <code>null</code>. Two triples are equal
 * when all of their components are equal.
 *
 * @param <A> type of the first component
 * @param <B> type of the second component
 * @param <C> type of the third component
 */
public class Triple<A, B, C> {

	/** the first component */
	protected A first;

	/** the second component */
	protected B second;

	/** the third component */
	protected C third;

	/**
	 * Creates a triple of the three given values.
	 *
	 * @param first the first component
	 * @param second the second component
	 * @param third the third component
	 */
	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * For subclasses that restore their components themselves (deserialisation).
	 */
	protected Triple() {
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

	/**
	 * @return the third component
	 */
	public C getThird() {
		return third;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal triples get equal hash
		// codes. Null components are allowed.
		return Objects.hash(first, second, third);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof lets a subclass instance equal a plain Triple with the same components. A
		// null argument fails here and gives false.
		if (!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public String toString() {
		// Null components print as "null", e.g. first=1, second=null, third="x" gives "(1, null,
		// x)".
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
