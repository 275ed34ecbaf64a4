package de.bellero.adept2.model.orgmodel;

/**
 * The types of relations between org model entities. A relation leads from a left-hand to a
 * right-hand entity. N:M relations are kept in tables of their own; 1:M relations (a left-hand
 * entity has many right-hand entities, a right-hand entity at most one left-hand entity) are kept
 * as a reference attribute of the right-hand entity. Recursive relations relate entities of one
 * type and form trees.
 */
public enum RelationType {
	/** an org position is held by agents */
	ORG_POSITION_OCCUPATION(EntityType.ORG_POSITION, EntityType.AGENT, null),
	/** an org position is described by roles */
	ORG_POSITION_DESCRIPTION(EntityType.ORG_POSITION, EntityType.ROLE, null),
	/** an org unit has org positions */
	ORG_POSITION_AFFILIATION(EntityType.ORG_UNIT, EntityType.ORG_POSITION, "orgUnitId"),
	/** an org position manages org units */
	ORG_UNIT_MANAGEMENT(EntityType.ORG_POSITION, EntityType.ORG_UNIT, "managerPositionId"),
	/** an org unit has sub org units */
	ORG_UNIT_SUBORDINATION(EntityType.ORG_UNIT, EntityType.ORG_UNIT, "superOrgUnitId"),
	/** a project group has sub project groups */
	PROJECT_GROUP_SUBORDINATION(EntityType.PROJECT_GROUP, EntityType.PROJECT_GROUP, "superProjectGroupId"),
	/** a role has more special roles */
	ROLE_SPECIALISATION(EntityType.ROLE, EntityType.ROLE, "superRoleId"),
	/** an org position is substituted according to substitution rules */
	ORG_POSITION_SUBSTITUTION(EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE, "orgPositionId"),
	/** an org position substitutes according to substitution rules */
	ORG_POSITION_SUBSTITUTE(EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE, "substituteId"),
	/** a role is substituted according to substitution rules */
	ROLE_SUBSTITUTION(EntityType.ROLE, EntityType.SUBSTITUTION_RULE, "roleId");

	private final EntityType left;
	private final EntityType right;
	private final String referenceAttribute;

	/**
	 * A null reference attribute marks an N:M relation. Only the two occupation and description
	 * relations have one.
	 */
	RelationType(EntityType left, EntityType right, String referenceAttribute) {
		this.left = left;
		this.right = right;
		this.referenceAttribute = referenceAttribute;
	}

	/**
	 * @return the type of the left-hand entities
	 */
	public EntityType leftHandEntityType() {
		return left;
	}

	/**
	 * @return the type of the right-hand entities
	 */
	public EntityType rightHandEntityType() {
		return right;
	}

	/**
	 * @return whether the relation is an N:M relation (kept in a table of its own)
	 */
	public boolean isNMRelation() {
		// For example, ORG_POSITION_OCCUPATION is N:M, while ORG_POSITION_AFFILIATION is 1:M
		// through orgUnitId.
		return null == referenceAttribute;
	}

	/**
	 * @return whether the relation relates entities of one type
	 */
	public boolean isRecursive() {
		// For example, ORG_UNIT_SUBORDINATION has ORG_UNIT on both sides and is recursive.
		// NavFunction offers the transitive option only for such relations.
		return left == right;
	}

	/**
	 * @return the attribute of the right-hand entities that references the left-hand entity of a
	 *         1:M relation, <code>null</code> for N:M relations
	 */
	public String oneToMReferenceAttribute() {
		// ORG_POSITION_SUBSTITUTION and ORG_POSITION_SUBSTITUTE join the same two entity types.
		// Only this attribute (orgPositionId or substituteId) tells them apart.
		return referenceAttribute;
	}
}
