package de.bellero.adept2.util.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A {@link Pair} that can be serialised, e.g. to be sent to remote callers. Both components should
 * be serialisable themselves.
 *
 * @param <A> type of the first component
 * @param <B> type of the second component
 */
public class SerialisablePair<A, B> extends Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a serialisable pair of the two given values.
	 *
	 * @param first the first component
	 * @param second the second component
	 */
	public SerialisablePair(A first, B second) {
		super(first, second);
	}

	/**
	 * Pair is not Serializable, so defaultWriteObject skips its fields; they are written here. On
	 * reading, Pair's protected no-arg constructor runs first.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(first);
		out.writeObject(second);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The casts are unchecked; a wrong type only fails later where the component is used.
		first = (A) in.readObject();
		second = (B) in.readObject();
	}
}
