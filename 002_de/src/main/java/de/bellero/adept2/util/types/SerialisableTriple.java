package de.bellero.adept2.util.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A {@link Triple} that can be serialised, e.g. to be sent to remote callers. All components should
 * be serialisable themselves.
 *
 * @param <A> type of the first component
 * @param <B> type of the second component
 * @param <C> type of the third component
 */
public class SerialisableTriple<A, B, C> extends Triple<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a serialisable triple of the three given values.
	 *
	 * @param first the first component
	 * @param second the second component
	 * @param third the third component
	 */
	public SerialisableTriple(A first, B second, C third) {
		super(first, second, third);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The components are written by hand after the default fields.
		out.defaultWriteObject();
		out.writeObject(first);
		out.writeObject(second);
		out.writeObject(third);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Components must be read in the order writeObject wrote them: first, second, third.
		// Changing either order makes older streams unreadable.
		first = (A) in.readObject();
		second = (B) in.readObject();
		third = (C) in.readObject();
	}
}
