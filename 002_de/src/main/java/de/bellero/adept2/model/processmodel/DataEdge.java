package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;
import java.util.Map;

/**
 * A data edge between a node and a data element. Node, connector and data element are held by
 * the {@link StructuredDataEdge} that wraps it.
 */
public interface DataEdge extends UserAttributeContainer, Serializable {

	/**
	 * @return the access type of the data edge
	 */
	AccessType getType();

	/**
	 * @return whether the access is optional
	 */
	boolean isOptional();

	/**
	 * Redeclared from UserAttributeContainer so the data edge contract lists its user attributes
	 * as string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
