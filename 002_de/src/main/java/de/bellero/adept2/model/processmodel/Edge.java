package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

import java.io.Serializable;
import java.util.Map;

/**
 * An edge of a process template (control, synchronisation or loop edge). Source and destination
 * are held by the {@link StructuredEdge} that wraps it.
 */
public interface Edge extends UserAttributeContainer, Serializable {

	/**
	 * @return the type of the edge
	 */
	EdgeType getType();

	/**
	 * @return the edge code (the selection code of a branch of a decision or loop), or
	 *         <code>Integer.MIN_VALUE</code> if none is set
	 */
	long getEdgeCode();

	/**
	 * Redeclared from UserAttributeContainer so the edge contract lists its user attributes as
	 * string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
