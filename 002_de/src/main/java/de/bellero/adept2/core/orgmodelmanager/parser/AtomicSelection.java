package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;

/**
 * A comparison of an attribute with a value, e.g. <code>name='Clerk'</code> or, naming the entity
 * type, <code>Role.name='Clerk'</code>.
 */
public class AtomicSelection extends Selection {

	private final EntityType entityType;
	/**
	 * The name is kept as written, not resolved against the org model.
	 */
	private final String attributeName;
	private final CmpOperator cmpOperator;
	private final Object value;

	/**
	 * @param entityType the type of the entities whose attribute is compared
	 * @param attributeName the name of the attribute as written
	 * @param cmpOperator the comparison operator
	 * @param value the value: a Long, Double, String, Date, a
	 *            {@link de.bellero.adept2.model.common.paramref.ParameterRef} or <code>null</code>
	 */
	public AtomicSelection(EntityType entityType, String attributeName, CmpOperator cmpOperator, Object value) {
		this.entityType = entityType;
		this.attributeName = attributeName;
		this.cmpOperator = cmpOperator;
		// The value is stored without a type check, so callers must pass only the types listed
		// above.
		this.value = value;
	}

	/**
	 * @return the type of the entities whose attribute is compared
	 */
	public EntityType getEntityType() {
		return entityType;
	}

	/**
	 * @return the name of the attribute as written
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @return the comparison operator
	 */
	public CmpOperator getCmpOperator() {
		return cmpOperator;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
}
