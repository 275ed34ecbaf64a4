package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;

/**
 * The names of the database tables and sequences of the org model. The table of an entity type is
 * named after its policy token (e.g. <code>OM_OrgPosition</code>), its attribute meta data are kept
 * in the same name with the suffix <code>Meta</code>.
 */
public final class SQLTableNames {

	/** the prefix of all tables of the org model */
	private static final String PREFIX = "OM_";

	/** the table of the registered org policy script services (scriptType, idx, uris, lastContact) */
	public static final String DYNAMIC_POLICY_SCRIPT_SERVICE = PREFIX + "PolicyScriptService";

	private SQLTableNames() {
	}

	/**
	 * @param entType an entity type
	 * @return the name of the table of the entities of the type, e.g. <code>OM_Agent</code>
	 */
	public static String getTableNameFor(EntityType entType) {
		// The table name follows the policy token, so changing a token changes the table that is
		// looked for.
		return PREFIX + entType.policyToken();
	}

	/**
	 * @param relType a relation type
	 * @return the name of the table that keeps the relations: for N:M relations their own table
	 *         (e.g. <code>OM_OrgPositionOccupation</code>), for 1:M relations the table of the
	 *         right-hand entities
	 */
	public static String getTableNameFor(RelationType relType) {
		String ret;
		// Only these two N:M relations have their own table; every other relation type maps to the
		// table of its right-hand entity type.
		switch (relType) {
		case ORG_POSITION_OCCUPATION:
			ret = PREFIX + "OrgPositionOccupation";
			break;
		case ORG_POSITION_DESCRIPTION:
			ret = PREFIX + "OrgPositionDescription";
			break;
		default:
			ret = getTableNameFor(relType.rightHandEntityType());
			break;
		}
		return ret;
	}

	/**
	 * @param entType an entity type
	 * @return the name of the sequence the IDs of the entities of the type are drawn from, e.g.
	 *         <code>OM_AgentSeq</code>
	 */
	public static String getSequenceNameFor(EntityType entType) {
		// For example, OM_Agent gives OM_AgentSeq.
		return getTableNameFor(entType) + "Seq";
	}
}
