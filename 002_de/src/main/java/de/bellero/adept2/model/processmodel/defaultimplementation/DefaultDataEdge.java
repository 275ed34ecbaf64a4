package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;

/**
 * Default implementation of {@link DataEdge}.
 */
public class DefaultDataEdge extends DefaultUserAttributeContainer implements DataEdge {

	private static final long	serialVersionUID	= 1L;

	/** The access type. */
	private final AccessType	type;

	/** Whether the access is optional. */
	private boolean				optional;

	/**
	 * @param type the access type
	 * @param optional whether the access is optional
	 */
	public DefaultDataEdge(AccessType type, boolean optional) {
		this.type = type;
		this.optional = optional;
	}

	@Override
	public AccessType getType() {
		return this.type;
	}

	@Override
	public boolean isOptional() {
		return this.optional;
	}

	/**
	 * @param optional whether the access is optional
	 */
	void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public String toString() {
		// For example, an optional edge prints as its access type followed by " (optional)".
		return this.type + (this.optional ? " (optional)" : "");
	}
}
