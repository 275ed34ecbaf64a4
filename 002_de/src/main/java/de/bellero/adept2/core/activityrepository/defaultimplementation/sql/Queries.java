package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StringTools;

/**
 * Contains all SQL queries.
 * 
 */
final class Queries {

	private Queries() {
		// not allowed to instantiate
	}

	static final class RevisionQuery {
		private static String[] COLUMNS = { "revisionNo", "timestamp_",
				"agentID", "agentUserName", "agentOrgposID", "agentOrgposName",
				"comment_" };

		/**
		 * One placeholder per entry of COLUMNS, bound in the same order.
		 */
		static final String createRevision = String.format(
				"INSERT INTO %s (%s) VALUES (%s)",
				"AR_Revisions", StringTools.join(", ", COLUMNS),
				StringTools.repeat("?", ", ", COLUMNS.length));

		static final String retrieveRevisionData = String.format(
				"SELECT %s FROM %s WHERE %s = ?", StringTools.join(", ", COLUMNS),
				"AR_Revisions", "revisionNo");

		/**
		 * Returns no row if the table is empty.
		 */
		static final String getLatestRevisionData = String
				.format("SELECT %1$s FROM %2$s WHERE %3$s = (SELECT MAX(%3$s) FROM %2$s)",
						StringTools.join(", ", COLUMNS),
						"AR_Revisions", "revisionNo");

		private RevisionQuery() {
			// not allowed to instantiate
		}
	}

	static final class BranchQuery {
		private static String[] COLUMNS = { "branchNo", "baseRevision",
				"creationTime", "creationAgentID", "creationAgentUserName",
				"creationAgentOrgposID", "creationAgentOrgposName",
				"modificationTime", "modificationAgentID",
				"modificationAgentUserName", "modificationAgentOrgposID",
				"modificationAgentOrgposName", "comment_" };

		private static String[] UPDATABLE_COLUMNS = { "baseRevision",
				"modificationTime", "modificationAgentID",
				"modificationAgentUserName", "modificationAgentOrgposID",
				"modificationAgentOrgposName", "comment_" };

		static final String retrieveAllBranches = String.format(
				"SELECT %s FROM %s ORDER BY %s", StringTools.join(", ", COLUMNS),
				"AR_Branches", "branchNo");

		static final String createBranch = String.format(
				"INSERT INTO %s (%s) VALUES (%s)",
				"AR_Branches", StringTools.join(", ", COLUMNS),
				StringTools.repeat("?", ", ", COLUMNS.length));

		static final String retrieveBranchData = String.format(
				"SELECT %s FROM %s WHERE %s = ?", StringTools.join(", ", COLUMNS),
				"AR_Branches", "branchNo");

		/**
		 * Bind the values in UPDATABLE_COLUMNS order, then branchNo. The branch number and the
		 * creation fields are never rewritten.
		 */
		static final String updateBranchData = String.format(
				"UPDATE %s SET %s WHERE %s = ?", "AR_Branches",
				StringTools.join(", ", StringTools.suffix(" = ?",
						UPDATABLE_COLUMNS)), "branchNo");

		static final String deleteBranch = String.format(
				"DELETE FROM %s WHERE %s = ?", "AR_Branches",
				"branchNo");

		private BranchQuery() {
			// not allowed to instantiate
		}
	}

	static final class IdentifierQuery {
		private static final String[] COLUMNS = { "name", "description",
				"revision", "branch", "state", "pluginData", "userAttributes",
				"id_hi", "id_lo", "ID_" };

		private static final String[] KEY_COLUMNS = { "id_hi", "id_lo" };

		/**
		 * Key parameters are bound id_hi first, then id_lo.
		 */
		private static final String WHERE = String.format("%s = ? AND %s = ?",
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIdentifiers = String.format(
				"%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_LATEST("AR_Identifiers", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIdentifiers_prodOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_Identifiers", null, COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIdentifier = CommonQuery.GET_LATEST(
				"AR_Identifiers", WHERE, COLUMNS);

		static final String getIdentifierRevisionHistory = CommonQuery
				.GET_REV_HISTORY("AR_Identifiers", WHERE, COLUMNS);

		static final String getIdentifiersOfRevision = String.format(
				"%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_REV("AR_Identifiers", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getIdentifierRevision = CommonQuery.GET_REV(
				"AR_Identifiers", WHERE, COLUMNS);

		static String getDevelopmentIdentifiers(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_Identifiers", null, COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1]);
		}

		static final String getDevelopmentIdentifiers_changedOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_Identifiers", null, COLUMNS),
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static String getDevelopmentIdentifier(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_Identifiers", WHERE,
					COLUMNS, KEY_COLUMNS, exceptKeyword);
		}

		static final String storeDevelopmentIdentifier_insert = CommonQuery
				.STORE_DEV_INSERT("AR_Identifiers", COLUMNS);

		/**
		 * The update bound is COLUMNS.length - 3, which is 7. The three trailing entries are
		 * id_hi, id_lo and ID_, which the WHERE clause and the row identity cover, so those three
		 * must stay at the end of COLUMNS.
		 */
		static final String storeDevelopmentIdentifier_update = CommonQuery
				.STORE_DEV_UPDATE_KEYS("AR_Identifiers",
						ArrayTools.before(COLUMNS, COLUMNS.length - 3), WHERE);

		static final String revertDevelopmentIdentifier = CommonQuery.REVERT(
				"AR_Identifiers", WHERE);

		static final String updateDevelopmentIdentifiers = CommonQuery
				.UPDATE_ALL("AR_Identifiers");

		static final String releaseDevelopmentIdentifiers = CommonQuery
				.RELEASE_ALL("AR_Identifiers");

		static final String outdateIdentifier = CommonQuery.OUTDATE(
				"AR_Identifiers", WHERE);

		static final String identifierChangedInBranch = CommonQuery
				.CHANGED_IN_BRANCH("AR_Identifiers", WHERE);

		private IdentifierQuery() {
			// not allowed to instantiate
		}
	}

	static final class ECDQuery {
		/**
		 * Reference columns omit the implementation and configuration fields; these are returned
		 * only by the queries that use COLUMNS.
		 */
		private static final String[] REF_COLUMNS = { "name", "devDescription",
				"revision", "state", "iconID_hi", "iconID_lo", "pluginData",
				"userAttributes" };

		private static final String[] COLUMNS = { "ID_", "name", "devDescription",
				"revision", "branch", "state", "implementationClass", "classPath",
				"classLoaderUsage", "sysCompSignature", "guiContextID",
				"executionControlProperties", "iconID_hi", "iconID_lo", "licence",
				"configurationDescription", "pluginData", "userAttributes" };

		private static final String[] KEY_COLUMNS = { "name" };

		private static final String WHERE = String.format("%s = ?", KEY_COLUMNS[0]);

		static final String getLatestECDs = String.format("%s ORDER BY %s",
				CommonQuery.GET_ALL_LATEST("AR_ECDs", null,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0]);

		static final String getLatestECDs_prodOnly = String.format(
				"%s ORDER BY %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_ECDs", null, REF_COLUMNS, KEY_COLUMNS),
				KEY_COLUMNS[0]);

		static final String getLatestECDReference = CommonQuery.GET_LATEST(
				"AR_ECDs", WHERE, REF_COLUMNS);

		static final String getLatestECD = CommonQuery.GET_LATEST(
				"AR_ECDs", WHERE, COLUMNS);

		static final String getECDRevisionHistory = CommonQuery.GET_REV_HISTORY(
				"AR_ECDs", WHERE, REF_COLUMNS);

		static final String getECDsOfRevision = String.format("%s ORDER BY %s",
				CommonQuery.GET_ALL_REV("AR_ECDs", null,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0]);

		static final String getECDRevision = CommonQuery.GET_REV(
				"AR_ECDs", WHERE, COLUMNS);

		static String getDevelopmentECDs(String exceptKeyword) {
			return String.format("%s ORDER BY %s", CommonQuery.GET_ALL_DEV(
					"AR_ECDs", null, REF_COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0]);
		}

		static final String getDevelopmentECDs_changedOnly = String.format(
				"%s ORDER BY %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_ECDs", null, REF_COLUMNS), KEY_COLUMNS[0]);

		static String getDevelopmentECD(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_ECDs", WHERE, COLUMNS,
					KEY_COLUMNS, exceptKeyword);
		}

		static final String storeDevelopmentECD_insert = CommonQuery.STORE_DEV_INSERT(
				"AR_ECDs", COLUMNS);

		static final String storeDevelopmentECD_update = CommonQuery
				.STORE_DEV_UPDATE_INTID("AR_ECDs", COLUMNS);

		static final String revertDevelopmentECD = CommonQuery.REVERT(
				"AR_ECDs", WHERE);

		static final String updateDevelopmentECDs = CommonQuery
				.UPDATE_ALL("AR_ECDs");

		static final String releaseDevelopmentECDs = CommonQuery
				.RELEASE_ALL("AR_ECDs");

		static final String outdateECD = CommonQuery.OUTDATE(
				"AR_ECDs", WHERE);

		static final String ecdIdInBranch = CommonQuery.ID_IN_BRANCH(
				"AR_ECDs", WHERE);

		private ECDQuery() {
			// not allowed to instantiate
		}
	}

	static final class OpQuery {
		private static final String[] REF_COLUMNS = { "ecName", "name",
				"description", "devDescription", "revision", "state", "iconID_hi",
				"iconID_lo", "pluginData", "userAttributes" };

		private static final String[] COLUMNS = { "ID_", "ecName", "name",
				"description", "devDescription", "revision", "branch", "state",
				"implementationClass", "classPath", "classLoaderUsage",
				"sysCompSignature", "guiContextID", "executionControlProperties",
				"supportsViewOnly", "supportsTestExecution", "iconID_hi",
				"iconID_lo", "licence", "configurationDescription", "configuration",
				"testConfiguration", "parameterChangePolicy", "staffAssignmentRule",
				"pluginData", "userAttributes" };

		private static final String[] KEY_COLUMNS = { "ecName", "name" };

		/**
		 * Parameters are bound ecName first, then name.
		 */
		private static final String WHERE = String.format("%s = ? AND %s = ?",
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		/**
		 * Restricts operations to one ECD name; used as parentWhere, so it binds wherever the
		 * generic query places parentWhere.
		 */
		private static final String WHERE_ECD = String.format("%s = ?",
				KEY_COLUMNS[0]);

		static final String getLatestOperations = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_LATEST(
						"AR_Operations", WHERE_ECD, REF_COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestOperations_prodOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_Operations", WHERE_ECD, REF_COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestOperationReference = CommonQuery.GET_LATEST(
				"AR_Operations", WHERE, REF_COLUMNS);

		static final String getLatestOperation = CommonQuery.GET_LATEST(
				"AR_Operations", WHERE, COLUMNS);

		static final String getOperationRevisionHistory = CommonQuery
				.GET_REV_HISTORY("AR_Operations", WHERE, REF_COLUMNS);

		static final String getOperationsOfECDRevision = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_REV(
						"AR_Operations", WHERE_ECD, REF_COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getOperationRevision = CommonQuery.GET_REV(
				"AR_Operations", WHERE, COLUMNS);

		static String getDevelopmentOperationsOfECD(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_Operations", WHERE_ECD, REF_COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1]);
		}

		static final String getDevelopmentOperationsOfECD_changedOnly = String
				.format("%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_Operations", WHERE_ECD, REF_COLUMNS),
						KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getChangedDevelopmentOperations = CommonQuery
				.GET_ALL_DEV_ONLY("AR_Operations", null, REF_COLUMNS);

		static String getDevelopmentOperation(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_Operations", WHERE, COLUMNS,
					KEY_COLUMNS, exceptKeyword);
		}

		static final String storeDevelopmentOperation_insert = CommonQuery
				.STORE_DEV_INSERT("AR_Operations", COLUMNS);

		static final String storeDevelopmentOperation_update = CommonQuery
				.STORE_DEV_UPDATE_INTID("AR_Operations", COLUMNS);

		static final String revertDevelopmentOperation = CommonQuery.REVERT(
				"AR_Operations", WHERE);

		static final String updateDevelopmentOperations = CommonQuery
				.UPDATE_ALL("AR_Operations");

		static final String releaseDevelopmentOperations = CommonQuery
				.RELEASE_ALL("AR_Operations");

		static final String outdateOperation = CommonQuery.OUTDATE(
				"AR_Operations", WHERE);

		static final String opIdInBranch = CommonQuery.ID_IN_BRANCH(
				"AR_Operations", WHERE);

		private OpQuery() {
			// not allowed to instantiate
		}
	}

	static final class CSQuery {
		private static final String[] REF_COLUMNS = { "ID_", "name",
				"devDescription", "revision", "state", "pluginData", "userAttributes" };

		private static final String[] COLUMNS = { "ID_", "name", "devDescription",
				"revision", "branch", "state", "pluginData", "userAttributes" };

		private static final String[] KEY_COLUMNS = { "name" };

		private static final String WHERE = String.format("%s = ?", KEY_COLUMNS[0]);

		static final String getLatestCSs = String.format("%s ORDER BY %s",
				CommonQuery.GET_ALL_LATEST("AR_CSs", null,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0]);

		static final String getLatestCSs_prodOnly = String.format("%s ORDER BY %s",
				CommonQuery.GET_ALL_LATEST_PROD("AR_CSs", null,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0]);

		static final String getLatestCSReference = CommonQuery.GET_LATEST(
				"AR_CSs", WHERE, REF_COLUMNS);

		static final String getLatestCS = CommonQuery.GET_LATEST(
				"AR_CSs", WHERE, COLUMNS);

		static final String getCSRevisionHistory = CommonQuery.GET_REV_HISTORY(
				"AR_CSs", WHERE, REF_COLUMNS);

		/**
		 * Ordering is not added here, unlike the other getAll variants of this class.
		 */
		static final String getCSsOfRevision = CommonQuery.GET_ALL_REV(
				"AR_CSs", null, REF_COLUMNS, KEY_COLUMNS);

		static final String getCSRevision = CommonQuery.GET_REV(
				"AR_CSs", WHERE, COLUMNS);

		static String getDevelopmentCSs(String exceptKeyword) {
			return String.format("%s ORDER BY %s", CommonQuery.GET_ALL_DEV(
					"AR_CSs", null, REF_COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0]);
		}

		static final String getDevelopmentCSs_changedOnly = String.format(
				"%s ORDER BY %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_CSs", null, REF_COLUMNS), KEY_COLUMNS[0]);

		static final String getDevelopmentCS(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_CSs", WHERE, COLUMNS,
					KEY_COLUMNS, exceptKeyword);
		}

		static final String storeDevelopmentCS_insert = CommonQuery.STORE_DEV_INSERT(
				"AR_CSs", COLUMNS);

		static final String storeDevelopmentCS_update = CommonQuery
				.STORE_DEV_UPDATE_INTID("AR_CSs", COLUMNS);

		static final String revertDevelopmentCS = CommonQuery.REVERT(
				"AR_CSs", WHERE);

		static final String updateDevelopmentCSs = CommonQuery
				.UPDATE_ALL("AR_CSs");

		static final String releaseDevelopmentCSs = CommonQuery
				.RELEASE_ALL("AR_CSs");

		static final String outdateCS = CommonQuery.OUTDATE(
				"AR_CSs", WHERE);

		static final String csIdInBranch = CommonQuery.ID_IN_BRANCH(
				"AR_CSs", WHERE);

		private CSQuery() {
			// not allowed to instantiate
		}
	}

	static final class CS_EntryQuery {
		private static final String[] COLUMNS = { "ecName", "opName",
				"configurationDescription", "configuration", "testConfiguration",
				"staffAssignmentRule", "ID_" };

		static String RETRIEVE_ENTRIES() {
			// Rows with a non-null ecName come first, and among those, rows with a non-null
			// opName. This puts entries that name an operation ahead of those that name only an
			// entity, which in turn come ahead of entries that name neither.
			return String
					.format("SELECT * FROM %s WHERE %s = ? ORDER BY (CASE WHEN %s IS NULL THEN 0 ELSE 1 END) DESC, (CASE WHEN %s IS NULL THEN 0 ELSE 1 END) DESC",
							"AR_CSs_Entries",
							"csID", "ecName", "opName");
		}

		static String DELETE_ENTRIES() {
			return String
					.format("DELETE FROM %s WHERE %s = ?",
							"AR_CSs_Entries",
							"csID");
		}

		static String DELETE_ENTRIES_PARAMETERTEMPLATES() {
			return String
					.format("DELETE FROM %s WHERE %s = ?",
							"AR_ParameterTemplates",
							"csID");
		}

		/**
		 * csID is the first placeholder; the remaining values follow COLUMNS order.
		 */
		static String CREATE_ENTRY() {
			return String.format("INSERT INTO %s (%s, %s) VALUES (?, %s)",
					"AR_CSs_Entries", "csID",
					StringTools.join(", ", COLUMNS),
					StringTools.repeat("?", ", ", COLUMNS.length));
		}

		private CS_EntryQuery() {
			// not allowed to instantiate
		}
	}

	static final class ATDQuery {
		private static final String[] REF_COLUMNS = { "ecName", "opName",
				"configurationSetName", "id_hi", "id_lo", "name", "description",
				"devDescription", "revision", "branch", "state", "iconID_hi",
				"iconID_lo", "pluginData", "userAttributes" };

		private static final String[] COLUMNS = { "ID_", "ecName", "opName",
				"configurationSetName", "id_hi", "id_lo", "name", "description",
				"devDescription", "revision", "branch", "state",
				"implementationClass", "classPath", "classLoaderUsage",
				"sysCompSignature", "guiContextID", "executionControlProperties",
				"supportsViewOnly", "supportsTestExecution", "iconID_hi",
				"iconID_lo", "licence", "configurationDescription", "configuration",
				"testConfiguration", "parameterChangePolicy", "staffAssignmentRule",
				"pluginData", "userAttributes" };

		private static final String[] KEY_COLUMNS = { "ecName", "opName", "name" };

		/**
		 * Parameters are bound ecName, opName and name, in that order.
		 */
		private static final String WHERE = String.format(
				"%s = ? AND %s = ? AND %s = ?", KEY_COLUMNS[0], KEY_COLUMNS[1],
				KEY_COLUMNS[2]);

		/**
		 * Selects the ATDs of one operation: ecName first, then opName.
		 */
		private static final String WHERE_OP = String.format("%s = ? AND %s = ?",
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		/**
		 * Selects ATDs by their configuration set name, which is not one of the key columns.
		 */
		private static final String WHERE_CS = String.format("%s = ?",
				"configurationSetName");

		/**
		 * Looks up a single ATD by id_hi and id_lo across all revisions and branches.
		 */
		static final String getATDReference = String.format(
				"SELECT %s FROM %s WHERE %s = ? AND %s = ?",
				StringTools.join(", ", REF_COLUMNS), "AR_ATDs",
				"id_hi", "id_lo");

		static final String getLatestATDsOfOperation = String.format(
				"%s ORDER BY %s, %s, %s",
				CommonQuery.GET_ALL_LATEST("AR_ATDs", WHERE_OP,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1],
				KEY_COLUMNS[2]);

		static final String getLatestATDsOfOperation_prodOnly = String.format(
				"%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_ATDs", WHERE_OP, REF_COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);

		static final String getLatestATDsOfCS = String.format("%s ORDER BY %s, %s, %s",
				CommonQuery.GET_ALL_LATEST("AR_ATDs", WHERE_CS,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1],
				KEY_COLUMNS[2]);

		static final String getLatestATDsOfCS_prodOnly = String.format(
				"%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_ATDs", WHERE_CS, REF_COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);

		static final String getLatestATDReference = CommonQuery.GET_LATEST(
				"AR_ATDs", WHERE, REF_COLUMNS);

		static final String getLatestATD = CommonQuery.GET_LATEST(
				"AR_ATDs", WHERE, COLUMNS);

		static final String getATDRevisionHistory = CommonQuery.GET_REV_HISTORY(
				"AR_ATDs", WHERE, REF_COLUMNS);

		static final String getATDsOfOperationRevision = String.format(
				"%s ORDER BY %s, %s, %s",
				CommonQuery.GET_ALL_REV("AR_ATDs", WHERE_OP,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1],
				KEY_COLUMNS[2]);

		static final String getATDsOfCSRevision = String.format(
				"%s ORDER BY %s, %s, %s",
				CommonQuery.GET_ALL_REV("AR_ATDs", WHERE_CS,
						REF_COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1],
				KEY_COLUMNS[2]);

		static final String getATDRevision = CommonQuery.GET_REV(
				"AR_ATDs", WHERE, COLUMNS);

		static String getDevelopmentATDsOfOperation(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_ATDs", WHERE_OP, REF_COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);
		}

		static final String getDevelopmentATDsOfOperation_changedOnly = String
				.format("%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_ATDs", WHERE_OP, REF_COLUMNS),
						KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);

		static String getDevelopmentATDsOfCS(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_ATDs", WHERE_CS, REF_COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);
		}

		static final String getDevelopmentATDsOfCS_changedOnly = String.format(
				"%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_ATDs", WHERE_CS, REF_COLUMNS),
						KEY_COLUMNS[0], KEY_COLUMNS[1], KEY_COLUMNS[2]);

		static String getDevelopmentATD(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_ATDs", WHERE, COLUMNS,
					KEY_COLUMNS, exceptKeyword);
		}

		static final String getChangedDevelopmentATDs = String.format(
				"%s ORDER BY %s, %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_ATDs", null, REF_COLUMNS), KEY_COLUMNS[0],
				KEY_COLUMNS[1], KEY_COLUMNS[2]);

		static final String storeDevelopmentATD_insert = CommonQuery.STORE_DEV_INSERT(
				"AR_ATDs", COLUMNS);

		static final String storeDevelopmentATD_update = CommonQuery
				.STORE_DEV_UPDATE_INTID("AR_ATDs", COLUMNS);

		static final String revertDevelopmentATD = CommonQuery.REVERT(
				"AR_ATDs", WHERE);

		static final String updateDevelopmentATDs = CommonQuery
				.UPDATE_ALL("AR_ATDs");

		static final String releaseDevelopmentATDs = CommonQuery
				.RELEASE_ALL("AR_ATDs");

		static final String outdateATD = CommonQuery.OUTDATE(
				"AR_ATDs", WHERE);

		static final String atdIdInBranch = CommonQuery.ID_IN_BRANCH(
				"AR_ATDs", WHERE);

		private ATDQuery() {
			// not allowed to instantiate
		}
	}

	static final class ParameterQuery {
		private static final String[] COLUMNS = { "accessType", "name", "removed",
				"description", "devDescription", "dataType", "udtName",
				"identifierID_hi", "identifierID_lo", "isOptional", "isVirtual",
				"isFailure", "defaultValue", "configurationDescription",
				"configuration", "pluginData", "userAttributes", "ID_" };

		static String RETRIEVE(String refIDColumn) {
			return String.format("SELECT * FROM %s WHERE %s = ?",
					"AR_Parameters", refIDColumn);
		}

		static String DELETE(String refIDColumn) {
			return String.format("DELETE FROM %s WHERE %s = ?",
					"AR_Parameters", refIDColumn);
		}

		static String CREATE(String refIDColumn) {
			// The reference ID for refIDColumn is bound first, then the values in COLUMNS order.
			// refIDColumn is inserted into the SQL text as is, so it must be a column name.
			return String.format("INSERT INTO %s (%s, %s) VALUES (?, %s)",
					"AR_Parameters", refIDColumn,
					StringTools.join(", ", COLUMNS),
					StringTools.repeat("?", ", ", COLUMNS.length));
		}

		private ParameterQuery() {
			// not allowed to instantiate
		}
	}

	static final class ParameterTemplateQuery {
		private static final String[] COLUMNS = { "templateName", "removed",
				"templateDescription", "accessType", "name", "description",
				"dataType", "udtName", "identifierID_hi", "identifierID_lo",
				"isOptional", "isVirtual", "isFailure", "defaultValue",
				"configurationDescription", "configuration", "pluginData",
				"userAttributes", "ID_" };

		static String RETRIEVE(String[] refColumns) {
			return String.format("SELECT * FROM %s WHERE %s",
					"AR_ParameterTemplates",
					StringTools.join(" AND ", StringTools.suffix(" = ?", refColumns)));
		}

		/**
		 * Columns in refColumns are bound with parameters; columns in nullColumns must be null and
		 * take no parameter.
		 */
		static String RETRIEVE(String[] refColumns, String[] nullColumns) {
			return String.format("SELECT * FROM %s WHERE %s",
					"AR_ParameterTemplates",
					StringTools.join(" AND ", new String[] {
							StringTools.join(" AND ", StringTools.suffix(" = ?", refColumns)),
							StringTools.join(" AND ", StringTools.suffix(" is null", nullColumns))}));
		}

		static String DELETE(String[] refColumns) {
			return String.format("DELETE FROM %s WHERE %s",
					"AR_ParameterTemplates",
					StringTools.join(" AND ", StringTools.suffix(" = ?", refColumns)));
		}

		static String CREATE(String[] refColumns) {
			// The refColumns values come first, in their given order, then the COLUMNS values.
			return String.format("INSERT INTO %s (%s, %s) VALUES (%s, %s)",
					"AR_ParameterTemplates",
					StringTools.join(", ", refColumns), StringTools.join(", ", COLUMNS),
					StringTools.repeat("?", ", ", refColumns.length),
					StringTools.repeat("?", ", ", COLUMNS.length));
		}

		private ParameterTemplateQuery() {
			// not allowed to instantiate
		}
	}

	static final class ResourceQuery {
		private static final String[] COLUMNS = { "name", "description", "revision",
				"branch", "state", "pluginData", "userAttributes", "id_hi", "id_lo",
				"data", "ID_" };

		private static final String[] COLUMNS_UPDATE_DATA = { "data" };

		private static final String[] KEY_COLUMNS = { "id_hi", "id_lo" };

		private static final String WHERE = String.format("%s = ? AND %s = ?",
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestResources = String.format(
				"%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_LATEST("AR_Resources", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestResources_prodOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_LATEST_PROD(
						"AR_Resources", null, COLUMNS, KEY_COLUMNS),
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestResource = CommonQuery.GET_LATEST(
				"AR_Resources", WHERE, COLUMNS);

		static final String getResourceRevisionHistory = CommonQuery.GET_REV_HISTORY(
				"AR_Resources", WHERE, COLUMNS);

		static final String getResourcesOfRevision = String.format("%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_REV("AR_Resources", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getResourceRevision = String.format("%s ORDER BY %s, %s",
				CommonQuery.GET_REV("AR_Resources", WHERE, COLUMNS),
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static String getDevelopmentResources(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_Resources", null, COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1]);
		}

		static final String getDevelopmentResources_changedOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_Resources", null, COLUMNS),
						KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static String getDevelopmentResource(String exceptKeyword) {
			return CommonQuery.GET_DEV("AR_Resources", WHERE,
					COLUMNS, KEY_COLUMNS, exceptKeyword);
		}

		static final String storeDevelopmentResource_insert = CommonQuery
				.STORE_DEV_INSERT("AR_Resources", COLUMNS);

		/**
		 * The update bound is COLUMNS.length - 4, which is 7. The trailing id_hi, id_lo, data and
		 * ID_ are left to the WHERE clause and to storeDevelopmentResource_updateData, so their
		 * position at the end of COLUMNS matters.
		 */
		static final String storeDevelopmentResource_update = CommonQuery
				.STORE_DEV_UPDATE_KEYS("AR_Resources",
						ArrayTools.before(COLUMNS, COLUMNS.length - 4), WHERE);

		/**
		 * Writes only the data column of the branch row; bind the data, then the key, then the
		 * branch number.
		 */
		static final String storeDevelopmentResource_updateData = CommonQuery
				.STORE_DEV_UPDATE_KEYS("AR_Resources",
						COLUMNS_UPDATE_DATA, WHERE);

		static final String revertDevelopmentResource = CommonQuery.REVERT(
				"AR_Resources", WHERE);

		static final String updateDevelopmentResources = CommonQuery
				.UPDATE_ALL("AR_Resources");

		static final String releaseDevelopmentResources = CommonQuery
				.RELEASE_ALL("AR_Resources");

		static final String outdateResource = CommonQuery.OUTDATE(
				"AR_Resources", WHERE);

		static final String resourceChangedInBranch = CommonQuery.CHANGED_IN_BRANCH(
				"AR_Resources", WHERE);

		private ResourceQuery() {
			// not allowed to instantiate
		}
	}

	static final class IconQuery {
		private static final String[] COLUMNS = { "ID_", "id_hi", "id_lo", "name",
				"description", "revision", "branch", "state", "pluginData",
				"userAttributes" };

		private static final String[] DATA_COLUMNS = { "iconID", "width", "height",
				"data", "ID_" };

		private static final String[] KEY_COLUMNS = { "id_hi", "id_lo" };

		private static final String WHERE = String.format("%s = ? AND %s = ?",
				KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIcons = String.format("%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_LATEST("AR_Icons", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIcons_prodOnly = String.format("%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_LATEST_PROD("AR_Icons", null,
						COLUMNS, KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getLatestIconDescriptor = GET_DESCRIPTOR(CommonQuery
				.GET_LATEST("AR_Icons", WHERE, COLUMNS));

		static final String getLatestIcon = GET_DATA(CommonQuery.GET_LATEST(
				"AR_Icons", WHERE, COLUMNS));

		static final String getIconRevisionHistory = CommonQuery.GET_REV_HISTORY(
				"AR_Icons", WHERE, COLUMNS);

		static final String getIconsOfRevision = String.format("%s ORDER BY %s, %s",
				CommonQuery.GET_ALL_REV("AR_Icons", null, COLUMNS,
						KEY_COLUMNS), KEY_COLUMNS[0], KEY_COLUMNS[1]);

		static final String getIconDescriptorRevision = GET_DESCRIPTOR(CommonQuery
				.GET_REV("AR_Icons", WHERE, COLUMNS));

		static final String getIconRevision = GET_DATA(CommonQuery.GET_REV(
				"AR_Icons", WHERE, COLUMNS));

		static String getDevelopmentIcons(String exceptKeyword) {
			return String.format("%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV(
					"AR_Icons", null, COLUMNS, KEY_COLUMNS,
					exceptKeyword), KEY_COLUMNS[0], KEY_COLUMNS[1]);
		}

		static final String getDevelopmentIcons_changedOnly = String.format(
				"%s ORDER BY %s, %s", CommonQuery.GET_ALL_DEV_ONLY(
						"AR_Icons", null, COLUMNS), KEY_COLUMNS[0],
				KEY_COLUMNS[1]);

		static String getDevelopmentIconDescriptor(String exceptKeyword) {
			return GET_DESCRIPTOR(CommonQuery.GET_DEV("AR_Icons",
					WHERE, COLUMNS, KEY_COLUMNS, exceptKeyword));
		}

		static String getDevelopmentIcon(String exceptKeyword) {
			return GET_DATA(CommonQuery.GET_DEV("AR_Icons", WHERE,
					COLUMNS, KEY_COLUMNS, exceptKeyword));
		}

		/**
		 * Bind id_hi and id_lo. Sizes of every stored row with that key are listed, grouped by ID_
		 * and ordered like GET_DESCRIPTOR.
		 */
		static final String getIconSize = String
				.format("SELECT data.width, data.height FROM %s descr LEFT JOIN %s data ON descr.%s = data.%s WHERE descr.%s = ? AND descr.%s = ? ORDER BY descr.%s ASC, data.width * data.height DESC, data.width DESC",
						"AR_Icons", "AR_Icons_Data",
						"ID_", "iconID", "id_hi",
						"id_lo", "ID_");

		static final String storeDevelopmentIconDescriptor_insert = CommonQuery
				.STORE_DEV_INSERT("AR_Icons", COLUMNS);

		static final String storeDevelopmentIconDescriptor_update = CommonQuery
				.STORE_DEV_UPDATE_INTID("AR_Icons", COLUMNS);

		/**
		 * Size rows are inserted into the data table keyed by the descriptor's internal ID, not by
		 * id_hi and id_lo.
		 */
		static final String addDevelopmentIcon = CommonQuery.STORE_DEV_INSERT(
				"AR_Icons_Data", DATA_COLUMNS);

		/**
		 * Bind the internal icon ID, then the width and the height.
		 */
		static final String removeDevelopmentIcon = String.format(
				"DELETE FROM %s WHERE %s = ? AND width = ? AND height = ?",
				"AR_Icons_Data", "iconID");

		static final String revertDevelopmentIcon = CommonQuery.REVERT(
				"AR_Icons", WHERE);

		static final String updateDevelopmentIcons = CommonQuery.UPDATE_ALL("AR_Icons");

		static final String releaseDevelopmentIcons = CommonQuery.RELEASE_ALL("AR_Icons");

		static final String outdateIcon = CommonQuery.OUTDATE(
				"AR_Icons", WHERE);

		static final String iconChangedInBranch = CommonQuery.CHANGED_IN_BRANCH(
				"AR_Icons", WHERE);

		static final String iconIdInBranch = CommonQuery.ID_IN_BRANCH("AR_Icons", WHERE);

		/**
		 * A LEFT JOIN keeps a descriptor that has no size rows, giving null width and height.
		 * Otherwise there is one row per size, with the largest area first and wider sizes first
		 * on ties; for example, 32x32 (area 1024) sorts before 48x16 (area 768). The inner query's
		 * parameters are bound unchanged.
		 */
		private static String GET_DESCRIPTOR(String query) {
			return String
					.format("SELECT %s, data.width, data.height FROM (%s) descr LEFT JOIN %s data ON descr.%s = data.%s ORDER BY %s ASC, width * height DESC, width DESC",
							StringTools.join(", ",
									StringTools.prefix("descr.", COLUMNS)), query,
							"AR_Icons_Data", "ID_",
							"iconID", "ID_");
		}

		/**
		 * An inner join on an exact size, so a missing size yields no row. Width and height are
		 * bound after all parameters of the inner query.
		 */
		private static String GET_DATA(String query) {
			return String
					.format("SELECT data FROM (%s) descr JOIN %s data ON descr.%s = data.%s WHERE width = ? AND height = ?",
							query, "AR_Icons_Data",
							"ID_", "iconID");
		}

		private IconQuery() {
			// not allowed to instantiate
		}
	}

	/**
	 * Provides generic queries, mostly beyond all entities with the same scheme like branch and revision functionality.
	 * Placeholders which depend on the actually entity (table) is used will be replaced in other queries.
	 */
	static final class CommonQuery {

		/**
		 * <p>
		 * Generates a select query which will return the latest revision of all entries.
		 * </p>
		 * <p>
		 * See {@link #GET_LATEST} for more details.
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param resultColumns columns which must be returned
		 * @param parentWhere additional where-clause for parent table
		 * @param keyColumns columns which are unique for each entry in specified <code>table</code>
		 * @return formatted select query
		 */
		static String GET_ALL_LATEST(String table, String parentWhere,
				String[] resultColumns, String[] keyColumns) {
			// A null or empty parentWhere becomes "", and a present one gets a leading " AND " so
			// it can follow the fixed trunk condition.
			parentWhere = parentWhere != null && !parentWhere.equals("") ? " AND "
					+ parentWhere : "";
			// Returns, for each key, the row with the highest trunk revision. parentWhere
			// parameters are bound once, inside the grouping subquery. The outer query re-checks
			// "branch IS NULL" because the join on key and revision alone could also match a
			// branch row carrying the same revision.
			return String
					.format(
							"SELECT %1$s FROM %2$s ent JOIN ( "
									+ " SELECT %3$s, MAX(revision) AS revision FROM %2$s WHERE branch IS NULL %5$s GROUP BY %3$s) sub ON %4$s AND ent.revision = sub.revision WHERE branch IS NULL",
							StringTools.join(", ",
									StringTools.prefix("ent.", resultColumns)), table,
							StringTools.join(", ", keyColumns), StringTools.join(
									" AND ", StringTools.join(" = ", new String[][] {
											StringTools.prefix("ent.", keyColumns),
											StringTools.prefix("sub.", keyColumns)})), parentWhere);
		}

		/**
		 * <p>
		 * Generates a select query which will return the latest revision of all entries which are in
		 * {@link State#IN_PRODUCTION} state.
		 * </p>
		 * <p>
		 * See {@link #GET_LATEST} and {@link #GET_ALL_LATEST} for more details.
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param resultColumns columns which must be returned
		 * @param parentWhere additional where-clause for parent table
		 * @param keyColumns columns which are unique for more than one entry in specified <code>table</code>
		 * @return formatted select query
		 */
		static String GET_ALL_LATEST_PROD(String table, String parentWhere,
				String[] resultColumns, String[] keyColumns) {
			// The result of GET_ALL_LATEST is used as a format string here, so it must contain no
			// '%' other than the appended %d. The state filter is added to the outer query only.
			// An entry whose newest trunk revision is not in production is dropped, not replaced
			// by an older production revision.
			return String.format(GET_ALL_LATEST(table, parentWhere, resultColumns,
					keyColumns)
					+ " AND state = %d", State.IN_PRODUCTION.getCode());
		}

		/**
		 * <p>
		 * Generates a select query which will return the latest revision of an element.
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param where where clause to identify the requested element
		 * @param resultColumns columns which must be returned
		 * @return formatted select query
		 */
		static String GET_LATEST(String table, String where, String[] resultColumns) {
			// Bind the where parameters twice, once for the outer query and once for the MAX
			// subquery. If the element has no trunk row, MAX yields null and no row is returned.
			return String
					.format(
							"SELECT %1$s FROM %2$s WHERE %3$s AND revision = "
									+ "(SELECT MAX(revision) FROM %2$s "
									+ "WHERE %3$s AND branch IS NULL) AND branch IS NULL",
							StringTools.join(", ", resultColumns), table, where);
		}

		/**
		 * Generates a select query which will return all revisions for an element.
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param where where clause to identify the requested element
		 * @param resultColumns columns which must be returned
		 * @return formatted select query
		 */
		static String GET_REV_HISTORY(String table, String where, String[] resultColumns) {
			// Newest revision first; branch rows are excluded from the history.
			return String.format("SELECT %s FROM %s WHERE %s AND branch IS NULL ORDER BY revision DESC",
					StringTools.join(", ", resultColumns), table, where);
		}

		/**
		 * <p>
		 * Generates a select query which will return all revisions of all entries for a specified revision.<br>
		 * </p>
		 * <p>
		 * See comment for {@link #GET_REV}. This query is similar but it will be searched for all entries of a
		 * specified revision.
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param parentWhere additional where-clause for parent table
		 * @param resultColumns columns which must be returned
		 * @param keyColumns columns which are unique for more than one entry in specified <code>table</code>
		 * @return formatted select query
		 */
		static String GET_ALL_REV(String table, String parentWhere, String[] resultColumns,
				String[] keyColumns) {
			parentWhere = parentWhere != null && !parentWhere.equals("") ? " AND "
					+ parentWhere : "";
			// Same shape as GET_ALL_LATEST, but capped at a revision. The revision placeholder
			// comes first, then any parentWhere parameters. Keys with no revision at or below the
			// cap are absent from the result.
			return String
					.format(
							"SELECT %1$s FROM %2$s ent JOIN ( "
									+ " SELECT %3$s, MAX(revision) AS revision FROM %2$s WHERE revision <= ? AND branch IS NULL %5$s GROUP BY %3$s) sub ON %4$s AND ent.revision = sub.revision WHERE branch IS NULL",
							StringTools.join(", ", StringTools.prefix("ent.", resultColumns)),
							table, StringTools.join(", ", keyColumns), StringTools.join(" AND ",
									StringTools.join(" = ", new String[][] {
											StringTools.prefix("ent.", keyColumns),
											StringTools.prefix("sub.", keyColumns)})), parentWhere);
		}

		/**
		 * <p>
		 * Generates a select query which will return the specified revision of an entry.
		 * </p>
		 * <p>
		 * The following placeholders must be replaced before or while executing the query:
		 * <ul>
		 * <li>parameters of the <code>where</code> clause at first and second place</li>
		 * <li>requested revision at the next two places</li>
		 * </ul>
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param where where clause to identify the requested element
		 * @param resultColumns columns which must be returned
		 * @return formatted select query
		 */
		static String GET_REV(String table, String where, String[] resultColumns) {
			return String.format(
					"SELECT %1$s FROM %2$s WHERE %3$s AND revision = "
							+ "(SELECT MAX(revision) FROM %2$s "
							+ "WHERE %3$s AND (revision = ? OR revision < ?) AND branch IS NULL) AND branch IS NULL",
					StringTools.join(", ", resultColumns), table, where);
		}

		/**
		 * <p>
		 * Generates a select query which will return all latest revision of entries which version is missing in a
		 * specified branch.<br>
		 * </p>
		 * <p>
		 * In a branch are always all revisions/versions stored and this query returns all entries in a branch if
		 * they are changed or the latest predecessor revision if no entry exists in the branch.
		 * </p>
		 * <p>
		 * The following placeholders must be replaced before or while executing the query:
		 * <ul>
		 * <li>requested branch <b>number</b> (not id!) in both branch conditions</li>
		 * <li>requested revision in the revision condition</li>
		 * </ul>
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param parentWhere additional where-clause for parent table
		 * @param resultColumns columns which must be returned
		 * @param keyColumns columns which are unique for more than one entry in specified <code>table</code>
		 * @param exceptKeyword database specific keyword for the set difference
		 * @return formatted select query
		 */
		static String GET_ALL_DEV(String table, String parentWhere, String[] resultColumns,
				String[] keyColumns, String exceptKeyword) {
			parentWhere = parentWhere != null && !parentWhere.equals("") ? " AND "
					+ parentWhere : "";
			// Parameter order is parentWhere parameters, branch number plus parentWhere
			// parameters, revision, then branch number plus parentWhere parameters. The set
			// difference keeps only keys that have no row in the branch. Their newest trunk
			// revision up to the given revision comes from the first part, and the branch rows are
			// appended by UNION ALL. Each key therefore appears once, either from the branch or
			// from trunk. exceptKeyword is placed verbatim between the two selects, so it must be
			// the database's set-difference keyword.
			return String.format("SELECT %1$s FROM %2$s ent JOIN "
					+ " (SELECT %6$s, MAX(b.revision) AS revision FROM "
					+ "   (SELECT DISTINCT %5$s FROM %2$s WHERE branch IS NULL %9$s "
					+ "    %10$s " + "    SELECT %5$s FROM %2$s WHERE branch = ? %9$s) a "
					+ "  JOIN %2$s b ON %7$s " + "  WHERE b.revision <= ? AND b.branch IS NULL "
					+ "  GROUP BY %6$s) c " + " ON %8$s AND ent.revision = c.revision "
					+ " WHERE ent.branch IS NULL "
					+ "UNION ALL SELECT %3$s FROM %2$s WHERE branch = ? %9$s", StringTools.join(
					", ", StringTools.prefix("ent.", resultColumns)), table, StringTools
					.join(", ", resultColumns), null, StringTools.join(", ", keyColumns),
					StringTools.join(", ", StringTools.prefix("a.", keyColumns)),
					StringTools.join(" AND ", StringTools.join(" = ", new String[][] {
							StringTools.prefix("a.", keyColumns),
							StringTools.prefix("b.", keyColumns)})), StringTools.join(
							" AND ", StringTools.join(" = ", new String[][] {
									StringTools.prefix("ent.", keyColumns),
									StringTools.prefix("c.", keyColumns)})), parentWhere, exceptKeyword);
		}

		/**
		 * <p>
		 * Generates a select query which will return one entry of an specified branch.<br>
		 * </p>
		 * <p>
		 * If there exists no changed version in specified branch then the latest predecessor revision will be
		 * returned.<br>
		 * See comment for {@link #GET_ALL_DEV} for more details.
		 * </p>
		 * <p>
		 * The following placeholders must be replaced before or while executing the query:
		 * <ul>
		 * <li>parameters of the <code>where</code> clause before each branch condition</li>
		 * <li>requested branch <b>number</b> (not id!) in both branch conditions</li>
		 * <li>requested revision in the revision condition</li>
		 * </ul>
		 * </p>
		 * 
		 * @param table configuration entity which must be replaced by queries for concrete AFABEs
		 * @param where where clause to identify the requested element
		 * @param resultColumns columns which must be returned
		 * @param keyColumns columns which are unique for more than one entry in specified <code>table</code>
		 * @param exceptKeyword database specific keyword for the set difference
		 * @return formatted select query
		 */
		static String GET_DEV(String table, String where, String[] resultColumns,
				String[] keyColumns, String exceptKeyword) {
			// Single-element form of GET_ALL_DEV. Bind the where parameters, then the where
			// parameters plus branch number, then the revision, then the where parameters plus
			// branch number. If the element is changed in the branch, only the branch row is
			// returned. Otherwise the newest trunk revision not above the given revision is
			// returned.
			return String.format("SELECT %1$s FROM %2$s ent JOIN "
					+ " (SELECT %6$s, MAX(b.revision) AS revision FROM "
					+ "   (SELECT DISTINCT %5$s FROM %2$s WHERE %4$s AND branch IS NULL "
					+ "    %9$s "
					+ "    SELECT %5$s FROM %2$s WHERE %4$s AND branch = ?) a "
					+ "  JOIN %2$s b ON %7$s " + "  WHERE b.revision <= ? AND b.branch IS NULL "
					+ "  GROUP BY %6$s) c " + " ON %8$s AND ent.revision = c.revision "
					+ " WHERE ent.branch IS NULL " + "UNION ALL SELECT %3$s FROM %2$s "
					+ "WHERE %4$s AND branch = ?", StringTools.join(", ", StringTools
					.prefix("ent.", resultColumns)), table, StringTools.join(", ",
					resultColumns), where, StringTools.join(", ", keyColumns), StringTools
					.join(", ", StringTools.prefix("a.", keyColumns)), StringTools.join(
					" AND ", StringTools.join(" = ", new String[][] {
							StringTools.prefix("a.", keyColumns),
							StringTools.prefix("b.", keyColumns)})), StringTools.join(
					" AND ", StringTools.join(" = ", new String[][] {
							StringTools.prefix("ent.", keyColumns),
							StringTools.prefix("c.", keyColumns)})), exceptKeyword);
		}

		/**
		 * Generates a select query which will return all entries which are stored in an specified branch.
		 * 
		 * @param table name of configuration table
		 * @param parentWhere additional where-clause for parent table
		 * @param resultColumns columns which are needed
		 * @return formatted select query
		 */
		static String GET_ALL_DEV_ONLY(String table, String parentWhere,
				String[] resultColumns) {
			parentWhere = parentWhere != null && !parentWhere.equals("") ? " AND "
					+ parentWhere : "";
			// The branch number is bound before any parentWhere parameters. Only rows stored in
			// the branch are returned, never trunk fallbacks.
			return String.format("SELECT %s FROM %s WHERE branch = ? %s", StringTools
					.join(", ", resultColumns), table, parentWhere);
		}

		/**
		 * <p>
		 * Generates an insert query.
		 * </p>
		 * 
		 * @param table name of configuration table
		 * @param columns columns which must be inserted
		 * @return formatted insert query
		 */
		static String STORE_DEV_INSERT(String table, String[] columns) {
			// Bind values in the order of columns; one placeholder is generated per column.
			return String.format("INSERT INTO %s (%s) VALUES (%s)", table, StringTools
					.join(", ", columns), StringTools.repeat("?", ", ", columns.length));
		}

		/**
		 * <p>
		 * Generates an update query.
		 * </p>
		 * 
		 * @param table name of configuration table
		 * @param columns columns which must be updated
		 * @return formatted update query
		 */
		static String STORE_DEV_UPDATE_INTID(String table, String[] columns) {
			// The SET list includes ID_ itself, so bind every column value in COLUMNS order and
			// then the ID_ once more for the WHERE clause.
			return String.format("UPDATE %s SET %s WHERE %s = ?", table, StringTools
					.join(", ", StringTools.suffix(" = ?", columns)), "ID_");
		}

		/**
		 * <p>
		 * Generates an update query.
		 * </p>
		 * 
		 * @param table name of configuration table
		 * @param columns columns which must be updated
		 * @param where where clause is required
		 * @return formatted update query
		 */
		static String STORE_DEV_UPDATE_KEYS(String table, String[] columns,
				String where) {
			// Bind the column values first, then the where parameters, then the branch number.
			// Only the branch copy is touched; trunk rows keep their values.
			return String.format("UPDATE %s SET %s WHERE %s AND branch = ?", table,
					StringTools.join(", ", StringTools.suffix(" = ?", columns)), where);
		}

		/**
		 * Generates a delete query which will delete an related entry from an specified branch.
		 * 
		 * @param table name of configuration table
		 * @param where where clause to identify the entry
		 * @return formatted delete query
		 */
		static String REVERT(String table, String where) {
			// The branch number is bound before the where parameters. Trunk rows are never deleted
			// by this query.
			return String.format("DELETE FROM %s WHERE branch = ? AND %s", table, where);
		}

		/**
		 * Generates an update query which will release the all modified elements in a specified branch.
		 * 
		 * @param table name of configuration table
		 * @return formatted update query
		 */
		static String RELEASE_ALL(String table) {
			// Bind the new revision first, then the branch number. This moves every row of the
			// branch into trunk as in production, so it should run after UPDATE_ALL or instead of
			// it, not before either.
			return String.format(
					"UPDATE %s SET branch = null, revision = ?, state = %d WHERE branch = ?",
					table, State.IN_PRODUCTION.getCode());
		}

		/**
		 * Generates an update query which set the revision of all modified elements in a specified branch.
		 * 
		 * @param table name of configuration table
		 * @return formatted update query
		 */
		static String UPDATE_ALL(String table) {
			// Bind the revision first, then the branch number. Rows stay in the branch.
			return String.format("UPDATE %s SET revision = ? WHERE branch = ?", table);
		}

		/**
		 * Generates an update query which will set all related records in production to outdated.
		 * 
		 * @param table name of configuration table
		 * @param where where clause to identify the records
		 * @return formatted update query
		 */
		static String OUTDATE(String table, String where) {
			// Only trunk rows currently in production change; rows that are already outdated, or
			// that belong to a branch, are left as they are. The where parameters are the only
			// placeholders.
			return String.format("UPDATE %s SET state = %d WHERE state = %d "
					+ "AND branch IS NULL AND %s", table, State.OUTDATED.getCode(),
					State.IN_PRODUCTION.getCode(), where);
		}

		/**
		 * Generates a select query which will return the number of changed records in an specified branch for
		 * specified identification. Use it to check for existence of branch specific entry.
		 * 
		 * @param table name of configuration table
		 * @param where where clause to identify the entry
		 * @return formatted select query
		 */
		static String CHANGED_IN_BRANCH(String table, String where) {
			// Bind the where parameters, then the branch number. A result of 0 means the element
			// has no branch-specific row.
			return String
					.format("SELECT COUNT(*) FROM %s WHERE %s AND branch = ?", table, where);
		}

		/**
		 * Generates a select query which will return the internal ID of the record in an specified branch for
		 * specified identification.
		 * 
		 * @param table name of configuration table
		 * @param where where clause to identify the entry
		 * @return formatted select query
		 */
		static String ID_IN_BRANCH(String table, String where) {
			// Bind the where parameters, then the branch number. No row is returned if the element
			// exists only in trunk.
			return String.format("SELECT %s FROM %s WHERE %s AND branch = ?",
					"ID_", table, where);
		}

		private CommonQuery() {
			// not allowed to instantiate
		}
	}
}
