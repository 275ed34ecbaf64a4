package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.NullArgumentException;

/**
 * Small helper class containing relevant information for a single recursion table used in a query
 */
class RecTableRef {

	/** The relation type the transitive relation is based on */
	public final RelationType relType;

	/** Whether the transitive relation is in left to right direction */
	public final boolean leftToRight;

	/**
	 * Constructs a new instance of this class
	 *
	 * @param relType
	 *            The relation type the transitive relation is based on
	 * @param leftToRight
	 *            Whether the transitive relation is in left to right direction
	 */
	public RecTableRef(RelationType relType, boolean leftToRight) {
		// Checked eagerly because callers read relType directly to find the recursion table.
		if (relType == null) {
			throw new NullArgumentException("The parameter 'relType' must not be null!");
		}
		this.relType = relType;
		this.leftToRight = leftToRight;
	}

}
