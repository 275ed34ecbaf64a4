package de.bellero.adept2.model.orgmodel;

import java.util.UUID;

import de.bellero.adept2.model.globals.SystemIdentifier;

/**
 * The types of the entities of the org model. Each type has a token by which org policies name it
 * (e.g. "OrgPosition") and some attributes of its own:
 * <ul>
 * <li>mandatory attributes, which every entity of the type has and which cannot be deleted,</li>
 * <li>read-only attributes, which are set by the org model itself (the ID),</li>
 * <li>hidden attributes, which are kept by the org model (e.g. the references of relations) and are
 * no attributes an entity shows.</li>
 * </ul>
 * Attribute names are compared ignoring their case.
 */
public enum EntityType {
	/** a person or program that works with the system */
	AGENT("Agent", new String[] { "id", "enabled", "userName", "password" }, new String[] { "hashalg" }),
	/** a position in the organisation, held by agents */
	ORG_POSITION("OrgPosition", new String[] { "id", "enabled", "name" }, new String[] { "orgUnitId" }),
	/** a unit of the organisation, to which org positions belong */
	ORG_UNIT("OrgUnit", new String[] { "id", "enabled", "name" }, new String[] { "superOrgUnitId", "managerPositionId" }),
	/** a group in the organisation */
	ORG_GROUP("OrgGroup", new String[] { "id", "enabled", "name" }, new String[0]),
	/** a project group */
	PROJECT_GROUP("ProjectGroup", new String[] { "id", "enabled", "name" }, new String[] { "superProjectGroupId" }),
	/** an ability */
	ABILITY("Ability", new String[] { "id", "enabled", "name" }, new String[0]),
	/** a role that describes org positions */
	ROLE("Role", new String[] { "id", "enabled", "name" }, new String[] { "superRoleId" }),
	/** a rule by which one org position substitutes another for a role */
	SUBSTITUTION_RULE("SubstitutionRule", new String[] { "id", "enabled" },
			new String[] { "orgPositionId", "substituteId", "roleId" });

	/** the attributes every type sets itself */
	private static final String[] READ_ONLY = { "id" };

	private final String policyToken;
	private final String[] mandatoryAttributes;
	private final String[] hiddenAttributes;

	EntityType(String policyToken, String[] mandatoryAttributes, String[] hiddenAttributes) {
		this.policyToken = policyToken;
		this.mandatoryAttributes = mandatoryAttributes;
		this.hiddenAttributes = hiddenAttributes;
	}

	/**
	 * @return the token by which org policies name this type, e.g. "OrgPosition"
	 */
	public String policyToken() {
		return policyToken;
	}

	/**
	 * @return the ID of the identifier of process data holding IDs of entities of this type (see
	 *         {@link SystemIdentifier}); <code>null</code> if the system defines none for the type
	 */
	public UUID identifierID() {
		UUID ret;
		switch (this) {
		case AGENT:
			ret = SystemIdentifier.AGENT.id();
			break;
		case ORG_POSITION:
			ret = SystemIdentifier.ORG_POSITION.id();
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	/**
	 * @return the names of the mandatory attributes
	 */
	public String[] getMandatoryAttributes() {
		return mandatoryAttributes.clone();
	}

	/**
	 * @param attrName an attribute name
	 * @return whether the attribute is mandatory for this type
	 */
	public boolean hasMandatoryAttribute(String attrName) {
		return contains(mandatoryAttributes, attrName);
	}

	/**
	 * @param attrName an attribute name
	 * @return whether the attribute is set by the org model itself and cannot be written
	 */
	public boolean hasReadOnlyAttribute(String attrName) {
		return contains(READ_ONLY, attrName);
	}

	/**
	 * @param attrName an attribute name
	 * @return whether the name is taken by a hidden attribute of this type
	 */
	public boolean hasHiddenAttribute(String attrName) {
		return contains(hiddenAttributes, attrName);
	}

	private static boolean contains(String[] names, String name) {
		if (null != name) {
			for (String n : names) {
				if (n.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
