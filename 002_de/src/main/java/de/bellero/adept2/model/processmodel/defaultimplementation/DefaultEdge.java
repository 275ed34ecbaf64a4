package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;

/**
 * Default implementation of {@link Edge}.
 */
public class DefaultEdge extends DefaultUserAttributeContainer implements Edge {

	private static final long	serialVersionUID	= 1L;

	/** The type of the edge. */
	private final EdgeType		type;

	/** The edge code. */
	private long				edgeCode;

	/**
	 * @param type the type of the edge
	 * @param edgeCode the edge code (<code>Integer.MIN_VALUE</code>: none)
	 */
	public DefaultEdge(EdgeType type, long edgeCode) {
		this.type = type;
		this.edgeCode = edgeCode;
	}

	@Override
	public EdgeType getType() {
		return this.type;
	}

	@Override
	public long getEdgeCode() {
		return this.edgeCode;
	}

	/**
	 * @param edgeCode the new edge code
	 */
	void setEdgeCode(long edgeCode) {
		// This is package-private, so only classes in this package can change the code after
		// construction.
		this.edgeCode = edgeCode;
	}

	@Override
	public String toString() {
		// The "none" marker is Integer.MIN_VALUE even though the code is a long, so only that
		// exact value prints the bare type. For example, code 3 prints as the type followed by
		// "(3)".
		return this.type + (this.edgeCode != Integer.MIN_VALUE ? "(" + this.edgeCode + ")" : "");
	}
}
