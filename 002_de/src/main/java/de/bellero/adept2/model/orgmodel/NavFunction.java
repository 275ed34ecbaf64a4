package de.bellero.adept2.model.orgmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A navigation function of org policies, e.g. <code>OrgPosition(...).getAgents()</code>: it leads
 * from the entities of a source type along a relation to the related entities of a target type.
 * Functions along recursive relations can be applied transitively.
 */
public final class NavFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** all navigation functions */
	private static final List<NavFunction> FUNCTIONS;

	static {
		// The order of entries decides lookups: getFunction returns the first entry whose source
		// and name (ignoring case) match, and readResolve uses the same search. A second entry
		// with the same source and name would therefore never be found. "getOrgPositions" appears
		// three times, but each time for a different source (agent, org unit, role).
		List<NavFunction> l = new ArrayList<>();
		// org positions
		l.add(new NavFunction("getAgents", RelationType.ORG_POSITION_OCCUPATION, true));
		l.add(new NavFunction("getRoles", RelationType.ORG_POSITION_DESCRIPTION, true));
		l.add(new NavFunction("getOrgUnit", RelationType.ORG_POSITION_AFFILIATION, false));
		l.add(new NavFunction("getManagedOrgUnits", RelationType.ORG_UNIT_MANAGEMENT, true));
		l.add(new NavFunction("getSubstitutionRules", RelationType.ORG_POSITION_SUBSTITUTION, true));
		l.add(new NavFunction("getSubstituteRules", RelationType.ORG_POSITION_SUBSTITUTE, true));
		// agents
		l.add(new NavFunction("getOrgPositions", RelationType.ORG_POSITION_OCCUPATION, false));
		// org units
		l.add(new NavFunction("getOrgPositions", RelationType.ORG_POSITION_AFFILIATION, true));
		l.add(new NavFunction("getManagerPosition", RelationType.ORG_UNIT_MANAGEMENT, false));
		l.add(new NavFunction("getSuperOrgUnit", RelationType.ORG_UNIT_SUBORDINATION, false));
		l.add(new NavFunction("getSubOrgUnits", RelationType.ORG_UNIT_SUBORDINATION, true));
		// project groups
		l.add(new NavFunction("getSuperProjectGroup", RelationType.PROJECT_GROUP_SUBORDINATION, false));
		l.add(new NavFunction("getSubProjectGroups", RelationType.PROJECT_GROUP_SUBORDINATION, true));
		// roles
		l.add(new NavFunction("getOrgPositions", RelationType.ORG_POSITION_DESCRIPTION, false));
		l.add(new NavFunction("getSuperRole", RelationType.ROLE_SPECIALISATION, false));
		l.add(new NavFunction("getSubRoles", RelationType.ROLE_SPECIALISATION, true));
		l.add(new NavFunction("getSubstitutionRules", RelationType.ROLE_SUBSTITUTION, true));
		// substitution rules
		l.add(new NavFunction("getSubstitutedOrgPosition", RelationType.ORG_POSITION_SUBSTITUTION, false));
		l.add(new NavFunction("getSubstituteOrgPosition", RelationType.ORG_POSITION_SUBSTITUTE, false));
		l.add(new NavFunction("getRole", RelationType.ROLE_SUBSTITUTION, false));
		// The list is fixed once the class is initialised, so the instances in it serve as the
		// canonical functions that readResolve maps back to.
		FUNCTIONS = Collections.unmodifiableList(l);
	}

	private final String policyToken;
	private final RelationType relationType;
	private final boolean leftToRight;

	private NavFunction(String policyToken, RelationType relationType, boolean leftToRight) {
		this.policyToken = policyToken;
		this.relationType = relationType;
		this.leftToRight = leftToRight;
	}

	/**
	 * @param source the type of the entities the function is applied to
	 * @param policyToken the name of the function, compared ignoring the case
	 * @return the function or <code>null</code> if the type has no function of that name
	 */
	public static NavFunction getFunction(EntityType source, String policyToken) {
		for (NavFunction f : FUNCTIONS) {
			// The source comes from the relation and the direction. For example, "getOrgPositions"
			// on AGENT matches ORG_POSITION_OCCUPATION followed right to left. A null name never
			// matches, because equalsIgnoreCase(null) is false, so it yields null.
			if (f.source() == source && f.policyToken.equalsIgnoreCase(policyToken)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @param source an entity type
	 * @return the functions that can be applied to entities of the type
	 */
	public static List<NavFunction> getFunctions(EntityType source) {
		List<NavFunction> ret = new ArrayList<>();
		for (NavFunction f : FUNCTIONS) {
			if (f.source() == source) {
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * @return the name of the function in org policies, e.g. "getAgents"
	 */
	public String policyToken() {
		return policyToken;
	}

	/**
	 * @return the type of the entities the function is applied to
	 */
	public EntityType source() {
		// For example, getAgents follows ORG_POSITION_OCCUPATION left to right: its source is
		// ORG_POSITION and its target AGENT.
		return leftToRight ? relationType.leftHandEntityType() : relationType.rightHandEntityType();
	}

	/**
	 * @return the type of the entities the function leads to
	 */
	public EntityType target() {
		return leftToRight ? relationType.rightHandEntityType() : relationType.leftHandEntityType();
	}

	/**
	 * @return the relation the function follows
	 */
	public RelationType relationType() {
		return relationType;
	}

	/**
	 * @return whether the function follows the relation from its left-hand to its right-hand side
	 */
	public boolean isLeftToRight() {
		return leftToRight;
	}

	/**
	 * @return whether the function can be applied transitively (along a recursive relation)
	 */
	public boolean hasTransitiveOption() {
		// This depends only on the relation, not the direction, so getSuperOrgUnit and
		// getSubOrgUnits both have the option.
		return relationType.isRecursive();
	}

	/**
	 * Keeps the functions unique when deserialised.
	 *
	 * @return the function of the same source and name
	 */
	private Object readResolve() {
		// A deserialised copy is replaced by the entry in FUNCTIONS, so identity comparisons keep
		// working. Without a matching entry, the copy itself is kept.
		NavFunction ret = getFunction(source(), policyToken);
		return null == ret ? this : ret;
	}

	@Override
	public String toString() {
		// For example, getAgents prints as the org position type's policy token followed by
		// ".getAgents()".
		return source().policyToken() + "." + policyToken + "()";
	}
}
