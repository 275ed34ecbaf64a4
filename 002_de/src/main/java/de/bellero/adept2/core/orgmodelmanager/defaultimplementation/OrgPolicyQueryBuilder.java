package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.Selection;
import de.bellero.adept2.core.orgmodelmanager.parser.TransitivityType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>
 * Builder for OrgPolicy queries. Encapsulates internal state needed when generating a compound SQL query from an {@link EntityExpression}.
 * </p>
 * <p>
 * Instances of this class can be used multiple times to translate different {@link EntityExpression}s into SQL queries.
 * </p>
 * <p>
 * <b>Note:</b> This class is not threadsafe.
 * </p>
 */
class OrgPolicyQueryBuilder {
	/** Logger instance for this class */
	final protected Logger logger;

	/** Reference to the (active) {@link ExtendedConnection} object to use when querying DB (and determining JDBC/SQL Meta Data) */
	private final ExtendedConnection con;

	/** Keeps track of current number of SQL tables sequentially added through 'FROM .. JOIN' constructs */
	private int tableCounter;

	/** Table index of the final OrgPosition table or -1 else */
	// used to determine which column to ask for in case of SAR (simple attribute retrieval)
	private int finalOrgPositionTableIndex;

	/** <code>StringBuilder</code> to construct the the SQL query incrementally */
	private StringBuilder query = new StringBuilder();

	/** <code>StringBuilder</code> to construct the <code>FROM</code>-part of the query */
	private StringBuilder from = new StringBuilder();

	/** <code>StringBuilder</code> to construct the <code>WHERE</code>-part of the query */
	private StringBuilder where = new StringBuilder();

	/**
	 * List of {@link RecTableRef} entries representing recursion tables used in the built query. This list gets reset whenever
	 * <code>buildSqlForOrgPolicy</code>/<code>buildSqlForSar</code> is called so it only contains ONE generated query's information at a time!
	 */
	private List<RecTableRef> requiredRecTables = new ArrayList<RecTableRef>();

	// ------------------
	// // Constructors // //
	// ------------------

	/**
	 * Constructs a new {@link OrgPolicyQueryBuilder} instance.
	 *
	 * @param con
	 *            <code>ExtendedConnection</code> instance to be used when querying DB (and determining JDBC/SQL Meta Data)
	 * @param logService
	 *            The {@link LogService} instance to get a {@link Logger} from (using {@link LogService#getClassSpecificJulLogger(Class)})
	 */
	public OrgPolicyQueryBuilder(ExtendedConnection con, LogService logService) {
		ArgChecks.notNull(con, "con");
		this.con = con;
		logger = logService.getClassSpecificJulLogger(this.getClass());
	}

	// ------------------
	// // Public f(x)s // //
	// ------------------

	/**
	 * Returns an SQL query implementing the given <code>EntityExpression</code>. This is used for an OrgPolicy usually, so the returned query
	 * only includes the first OrgEntity (entity type) node defined as IDs inside the query.
	 *
	 * @param entExp
	 *            The <code>EntityExpression</code>
	 * @param excludeDisabled
	 *            whether or not to exclude disabled records (which normally is desired behavior)
	 * @return an SQL query that contains the IDs of all the OrgEntities that correspond to the given <code>EntityExpression</code>
	 * @throws SQLException
	 *             on generic JDBC exception
	 * @throws IllegalArgumentException
	 *             if the given <code>EntityExpression</code> is <code>null</code>
	 */
	public String buildSqlForOrgPolicy(EntityExpression entExp, boolean excludeDisabled) throws SQLException {
		ArgChecks.notNull(entExp, "entExp");
		// (re)set requiredRecTables & query (used as a member variable across internal method calls!) and finally call main method (recursion)
		requiredRecTables.clear();
		query.setLength(0);
		// toSql writes the SELECT into the shared query buffer and returns the name of the table
		// whose ids it selects, or null if nothing could be translated; the wrapper below is only
		// added when a name came back.
		String tableName = toSql(entExp, false, excludeDisabled);

		// all tables have an 'id', so take the first OrgEntity/EntityType as one of the query parameters as well
		if (null != tableName) {
			// Wraps the generated id query as an IN sub-select over the result table, e.g. "SELECT
			// * FROM <table> T5 WHERE T5.id IN (...)"; the table index continues from the counter
			// left by the last atomic sub-expression.
			StringBuilder outer = new StringBuilder("SELECT * FROM ");
			outer.append(tableName).append(" T").append(nextTableIndex());
			outer.append(" WHERE T").append(currentTableIndex()).append('.').append("id");
			outer.append(" IN (");
			// Inserted at position 0 because the inner query is already complete in the buffer at
			// this point.
			query.insert(0, outer.toString());
			query.append(')');
		}
		return query.toString();
	}

	/**
	 * Returns an SQL query implementing the given <code>EntityExpression</code>, using Simple Attribute Retrieval. The complete expression
	 * (incl. SAR for the last OrgPosition found in the query chain!) is returned.
	 * <p>
	 * The query returns four columns for each selected row: orgPositionID1, orgPosition name1, agentID1, agentUserName1 (where found org pos
	 * manually selected as final EntityType) OR orgPositionID2, orgPosition name2, agentID2, agentUserName2 (inherited from the last found org
	 * pos in the query chain)
	 * </p>
	 *
	 * @param entExp
	 *            The <code>EntityExpression</code>
	 * @param ordered
	 *            Whether the returned set of result entries should be ordered (by orgPosId, agentId)
	 * @return an SQL query that contains the agent and orgPos information relevant for an org entity expression
	 * @throws SQLException
	 *             on generic JDBC exception
	 * @throws IllegalArgumentException
	 *             if the given <code>EntityExpression</code> is <code>null</code>
	 */
	public String buildSqlForSar(EntityExpression entExp, boolean ordered) throws SQLException {
		ArgChecks.notNull(entExp, "entExp");
		// (re)set requiredRecTables & query (used as member variables across internal method calls!) and finally
		// call main method (recursion)
		requiredRecTables.clear();
		query.setLength(0);
		// SAR always excludes disabled records, and its return value is not used because the
		// SELECT list already names the four result columns.
		toSql(entExp, true, true);
		if (ordered) {
			// Columns 1 and 3 are the org position id and the agent id of the four-column SAR
			// result, so rows are ordered by position, then agent.
			query.append(" ORDER BY 1, 3");
		}
		return query.toString();
	}

	// -------------------------
	// // Package-private f(x)s // //
	// -------------------------

	/**
	 * Getter for the list of {@link RecTableRef} containing all recursion table references needed for the EntityExpression passed to the last
	 * call of {@link #buildSqlForOrgPolicy(EntityExpression, boolean)} or {@link #buildSqlForSar(EntityExpression, boolean)} on this
	 * {@link OrgPolicyQueryBuilder} instance.
	 *
	 * @return the array containing all required recursion tables (could be empty if none are needed!)
	 */
	RecTableRef[] getRequiredRecursionTables() {
		// Returns a snapshot; the list is cleared at the start of the next build call, so read it
		// before reusing the builder.
		return requiredRecTables.toArray(new RecTableRef[requiredRecTables.size()]);
	}

	// -----------------------
	// // Private f(x)s // //
	// -----------------------

	/**
	 * Private helper method for converting the given <code>EntityExpression</code>s. Handles the distinction between
	 * <code>Atomic/ComplexEntityExpression</code> and calls the appropriate <code>toSql()</code> method.
	 *
	 * @param sar
	 *            whether to use Simple Attribute Retrieval for the query (normally only used for the last innermost sub expression)
	 * @param excludeDisabled
	 *            whether or not to exclude disabled records (which normally is desired behavior)
	 * @param exp
	 *            The <code>EntityExpression</code> to convert
	 * @return the name of the SQL table containing the IDs selected by the EntityExpression
	 * @throws SQLException
	 *             on generic JDBC exception
	 * @throws IllegalStateException
	 *             if the given <code>EntityExpression</code> has an unknown/unrecognised subclass
	 */
	private String toSql(EntityExpression exp, boolean sar, boolean excludeDisabled) throws SQLException {
		String ret; // this will contain the table name whose IDs are selected
		if (exp instanceof AtomicEntityExpression) {
			ret = toSql((AtomicEntityExpression) exp, sar, excludeDisabled);
		} else if (exp instanceof ComplexEntityExpression) {
			ret = toSql((ComplexEntityExpression) exp, sar, excludeDisabled);
		} else {
			// Unknown / unrecognised subclass - should never be the case!
			String msg = "Unrecognised/unknown subclass of EntityExpression encountered: " + exp.getClass();
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
		return ret;
	}

	/**
	 * Private helper method for converting {@link AtomicEntityExpression}s. Can be used recursively.
	 *
	 * @param exp
	 *            The <code>AtomicEntityExpression</code> struct
	 * @param sar
	 *            whether to use Simple Attribute Retrieval for the query (normally only used for the last inner expression -> true)
	 * @param excludeDisabled
	 *            whether or not to exclude disabled records (which normally is desired behavior)
	 * @return the name of the SQL table reference that contains the ID relevant to the <code>AtomicEntityExpression</code>
	 * @throws SQLException
	 *             on generic JDBC exception
	 */
	private String toSql(AtomicEntityExpression exp, boolean sar, boolean excludeDisabled) throws SQLException {
		// reset (recursion-) utility variables
		String ret = null;
		// Each atomic sub-expression is a self-contained SELECT, so aliases restart at T0 and the
		// FROM and WHERE buffers are emptied; only the query buffer keeps growing across siblings
		// of a complex expression.
		resetTableIndex();
		finalOrgPositionTableIndex = -1;
		from.setLength(0);
		where.setLength(0);
		// obtain starting point for query - SubstitutionRule needs an extra join (below), because the real ID is
		// a joined Role ID, not the Rule ID
		EntityType startType = exp.getEntityTypeAt(0);
		String startTypeTableName = SQLTableNames.getTableNameFor(startType);
		ret = startTypeTableName;
		from.append(startTypeTableName).append(" T").append(nextTableIndex());
		// check if we have found a org position entity type
		if (startType == EntityType.ORG_POSITION) {
			// Remembered so that SAR can read id and name from this org position table instead of
			// joining the occupation relation.
			finalOrgPositionTableIndex = currentTableIndex();
		}
		boolean firstSelection = true;
		// process Selection for start entity type (if any)
		Selection sel = exp.getSelectionAt(0);
		if (null != sel) {
			firstSelection = false;
			where.append('(');
			toSql(sel, startType, excludeDisabled);
			where.append(')');
		}
		// special case handling for SubstitutionRule
		boolean roleJoined = startType == EntityType.SUBSTITUTION_RULE && (null != sel);
		if (roleJoined) {
			// The substitution rule keeps the current alias and Role becomes the next one; a Role
			// selection on the rule was already written against this next alias (see the prefix
			// rule in the Selection translation).
			int sourceTableIndex = currentTableIndex();
			int targetTableIndex = nextTableIndex();
			String roleTableName = SQLTableNames.getTableNameFor(EntityType.ROLE);
			ret = roleTableName; // adjust ret. val. as Role is in fact the ultimate starting table for this query
			from.append("\n   JOIN ");
			from.append(roleTableName).append(" T").append(targetTableIndex);
			from.append(" ON T").append(sourceTableIndex).append(".");
			from.append("roleId").append(" = T").append(targetTableIndex).append(".").append("id");
			if (excludeDisabled) {
				from.append(" AND T").append(targetTableIndex).append('.').append("enabled");
				from.append(" = 1");
			}
		}
		// loop through navigation functions
		int count = exp.getFunctionCount();
		for (int i = 0; i < count; i++) {
			NavFunction function = exp.getFunctionAt(i).getFunction();
			String functionTargetEntityTypeTableName = SQLTableNames.getTableNameFor(function.target());
			ret = functionTargetEntityTypeTableName; // adjust ret. val. (ret is still used below!)
			RelationType relType = function.relationType();
			// ! HERE'S BIG MOJO: Handle N:M / 1:N differently !
			if (relType.isNMRelation()) { // N:M relation
				// An N:M navigation needs two aliases, the relation table and then the target,
				// e.g. source T0 gives relation T1 and target T2.
				int sourceTableIndex = currentTableIndex();
				int relTableIndex = nextTableIndex();
				int targetTableIndex = nextTableIndex();
				String relationTypeTableName = SQLTableNames.getTableNameFor(relType);
				from.append("\n   JOIN ").append(relationTypeTableName).append(" T").append(relTableIndex);
				from.append(" ON T").append(sourceTableIndex).append(".").append("id").append(" = T").append(relTableIndex);
				from.append(".").append(OmmDefImplTools.getColumnNameInNMRelation(function.source()));
				from.append(" JOIN ").append(functionTargetEntityTypeTableName).append(" T").append(targetTableIndex);
				from.append(" ON T").append(relTableIndex).append(".");
				from.append(OmmDefImplTools.getColumnNameInNMRelation(function.target())).append(" = T").append(targetTableIndex).append('.')
						.append("id");
				if (excludeDisabled) {
					from.append(" AND T").append(targetTableIndex).append('.').append("enabled");
					from.append(" = 1");
				}
			} else { // 1:N relation
					 // special case handling for SubstitutionRule
				int sourceTableIndex;
				if (function.source() == EntityType.SUBSTITUTION_RULE && roleJoined) {
					// After a selected substitution rule, the current alias is the joined Role
					// table, so the rule itself sits one alias below it.
					sourceTableIndex = currentTableIndex() - 1;
				} else {
					sourceTableIndex = currentTableIndex();
				}
				int targetTableIndex = nextTableIndex();
				// special case handling for TransitiveRelations (here's where the magic starts)!
				if (exp.getFunctionAt(i).getTransitivity() != TransitivityType.NONE) {
					// NavFunction has to have the 'hasTransitiveOption()' flag set to true!
					if (function.hasTransitiveOption()) {
						// add rec. table ref. to our required tables list
						requiredRecTables.add(new RecTableRef(function.relationType(), function.isLeftToRight()));
						// reference relation table
						String recTableName = OmmDefImplTools.getRecTableName(function.relationType(), function.isLeftToRight());
						// The recursion table stands in for the target entity table: it is joined
						// on its origin column, and its alias becomes the target for the following
						// steps.
						from.append("\n   JOIN ").append(recTableName).append(" T").append(targetTableIndex);
						// this is the only difference to a regular query table join :)
						from.append(" ON T").append(sourceTableIndex).append(".").append("id").append(" = T").append(targetTableIndex);
						from.append(".origin");
						// enabled constraint also applies, as it can now happen that there are selected disabled intermediates without that!
						if (excludeDisabled) {
							from.append(" AND T").append(targetTableIndex).append('.').append("enabled");
							from.append(" = 1");
						}
						// REGULAR transitivity excludes the origin itself (depth 0)
						if (exp.getFunctionAt(i).getTransitivity() == TransitivityType.REGULAR) {
							// firstSelection tracks whether the WHERE buffer is still empty, so
							// that " AND " is only placed between conditions.
							if (!firstSelection) {
								where.append(" AND ");
							} else {
								firstSelection = false;
							}
							// for depth <> 0
							where.append("(T").append(targetTableIndex).append(".").append("depth");
							where.append(" <> 0)");
						}
					} else {
						// internal error - transitivity requested for a function without transitive option
						throw new IllegalStateException();
					}
				} else { // NON-transitive case
					// Left-to-right means the target holds the reference attribute pointing at the
					// source id; right-to-left means the source holds it.
					if (function.isLeftToRight()) { // left-to-right (1:N)
						from.append("\n   JOIN ").append(functionTargetEntityTypeTableName).append(" T").append(targetTableIndex).append(" ON T")
								.append(sourceTableIndex).append(".").append("id").append(" = T").append(targetTableIndex).append('.')
								.append(relType.oneToMReferenceAttribute());
					} else { // right-to-left (M:1)
						from.append("\n   JOIN ").append(functionTargetEntityTypeTableName).append(" T").append(targetTableIndex).append(" ON T")
								.append(sourceTableIndex).append('.').append(relType.oneToMReferenceAttribute()).append(" = T")
								.append(targetTableIndex).append('.').append("id");
					}
					if (excludeDisabled) {
						from.append(" AND T").append(targetTableIndex).append('.').append("enabled");
						from.append(" = 1");
					}
				}
			}
			if (function.target() == EntityType.ORG_POSITION) {
				// The last org position reached in the chain wins, because later navigations
				// overwrite this index.
				finalOrgPositionTableIndex = currentTableIndex();
			}
			sel = exp.getFunctionAt(i).getSelection();
			if (null != sel) {
				if (!firstSelection) {
					where.append(" AND ");
				} else {
					firstSelection = false;
				}
				where.append('(');
				toSql(sel, function.target(), excludeDisabled);
				where.append(')');
			}
			// special case handling for SubstitutionRule
			roleJoined = function.target() == EntityType.SUBSTITUTION_RULE && sel != null;
			if (roleJoined) {
				// Same Role redirection as for a start-type substitution rule, here applied after
				// navigating to a rule that has a selection.
				int sourceTableIndex = currentTableIndex();
				int targetTableIndex = nextTableIndex();
				String roleTableName = SQLTableNames.getTableNameFor(EntityType.ROLE);
				ret = roleTableName; // adjust ret. val. as Role is in fact the ultimate starting table for this query
				from.append("\n   JOIN ").append(roleTableName).append(" T").append(targetTableIndex);
				from.append(" ON T").append(sourceTableIndex).append(".").append("roleId");
				from.append(" = T").append(targetTableIndex).append(".").append("id");
				if (excludeDisabled) {
					from.append(" AND T").append(targetTableIndex).append('.').append("enabled");
					from.append(" = 1");
				}
			}
		}
		// if it is a SAR query and we haven't hit an OrgPosition table yet, also ask for AgentOrgPositionOccupation entries
		if (sar) {
			// No org position in the chain means the current table is treated as the agent table;
			// its occupations and their org positions provide the four SAR columns.
			if (finalOrgPositionTableIndex == -1) {
				int sourceTableIndex = currentTableIndex();
				int targetTableIndex = nextTableIndex();
				int orgPosNameTableIndex = nextTableIndex();
				String orgPosOccTableName = SQLTableNames.getTableNameFor(RelationType.ORG_POSITION_OCCUPATION);
				String orgPosTableName = SQLTableNames.getTableNameFor(EntityType.ORG_POSITION);
				// Column order (orgPositionId, name, agent id, userName) must match what
				// QualifiedAgentResSetIterator reads by index.
				query.append("SELECT DISTINCT T").append(targetTableIndex).append(".").append("orgPositionId").append(",");
				query.append(" T").append(orgPosNameTableIndex).append(".").append("name");
				query.append(",");
				query.append(" T").append(sourceTableIndex).append(".").append("id").append(",");
				query.append(" T").append(sourceTableIndex).append(".").append("userName");
				from.append("\n   JOIN ").append(orgPosOccTableName).append(" T").append(targetTableIndex);
				from.append(" ON T").append(sourceTableIndex).append(".").append("id").append(" = T").append(targetTableIndex)
						.append(".").append("agentId");
				// enabled constraint also applies, as it can now happen that there are selected disabled intermediates without that!
				if (excludeDisabled) {
					from.append(" AND T").append(sourceTableIndex).append('.').append("enabled");
					from.append(" = 1");
				}
				from.append("\n   JOIN ").append(orgPosTableName).append(" T").append(orgPosNameTableIndex);
				from.append(" ON T").append(targetTableIndex).append(".").append("orgPositionId");
				from.append(" = T").append(orgPosNameTableIndex).append(".").append("id");
				if (excludeDisabled) {
					from.append(" AND T").append(orgPosNameTableIndex).append('.').append("enabled");
					from.append(" = 1");
				}
			} else {
				query.append("SELECT DISTINCT T").append(finalOrgPositionTableIndex).append(".").append("id").append(",");
				query.append(" T").append(finalOrgPositionTableIndex).append(".").append("name").append(",");
				// With an org position in the chain, the agent columns still come from the last
				// joined table (currentTableIndex), not from the org position table.
				query.append(" T").append(currentTableIndex()).append('.').append("id");
				query.append(",");
				query.append(" T").append(currentTableIndex()).append('.').append("userName");
			}
		} else {
			query.append("SELECT DISTINCT T").append(currentTableIndex()).append('.').append("id");
		}
		query.append("\n FROM ");
		query.append(from);
		// Without any selection, the enabled filter on the result table is added here; when
		// selections exist, each atomic selection adds its own enabled check.
		if (0 >= where.length() && excludeDisabled) {
			where.append('T').append(currentTableIndex()).append('.').append("enabled");
			where.append(" = 1");
		}
		if (0 < where.length()) {
			query.append("\n WHERE ").append(where);
		}
		// After a substitution rule with a selection, this is the Role table name instead of the
		// rule table name.
		return ret; // return the query's name of the 'bottom-most' table (will be result table after WHERE IN)
	}

	/**
	 * Private helper method for converting {@link ComplexEntityExpression}s.
	 *
	 * @param sar
	 *            whether to use Simple Attribute Retrieval for the query (normally only used for the last four-tuple query)
	 * @param excludeDisabled
	 *            whether or not to exclude disabled records (which normally is desired behavior)
	 * @param exp
	 *            The <code>ComplexEntityExpression</code> to convert
	 * @return the current SQL table reference
	 * @throws SQLException
	 *             on generic JDBC exception
	 */
	private String toSql(ComplexEntityExpression exp, boolean sar, boolean excludeDisabled) throws SQLException {
		// loop through subexpressions
		String ret = null;
		// The whole set expression is parenthesised so it can sit inside the IN (...) wrapper or
		// stand as one SAR query.
		query.append('(');
		int count = exp.getSubExpressionCount();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				query.append(" \n");
				switch (exp.getType()) {
				case UNION:
					query.append("UNION");
					break;
				case INTERSECTION:
					query.append("INTERSECT");
					break;
				case DIFFERENCE:
					// The keyword for set difference is taken from the connection, since database
					// dialects name it differently.
					query.append(con.getEXCEPTKeyword());
					break;
				default:
					String msg = "Unrecognised type of ComplexEntityExpression encountered: " + exp.getType();
					logger.severe(msg);
					throw new IllegalStateException(msg);
				}
				query.append(" \n");
			}
			// Only the name returned by the last sub-expression is passed up, so all operands are
			// expected to select from the same kind of table.
			ret = toSql(exp.getSubExpressionAt(i), sar, excludeDisabled);
		}
		query.append(')');
		return ret;
	}

	/**
	 * Helper method for building the <code>WHERE</code>-part of a query
	 *
	 * @param sel
	 *            Selection to represent as SQL condition expression
	 * @param enclosingEntityType
	 *            type of the enclosing entity expression to judge whether Role prefix must be used for testing RoleType (true in case of
	 *            Selections at the end of a SubstitutionRule NavFunction)
	 * @param excludeDisabled
	 *            whether or not to exclude disabled records (which normally is desired behavior)
	 * @throws IllegalStateException
	 *             if the given <code>Selection</code> has an unknown/unrecognised subclass
	 */
	private void toSql(Selection sel, EntityType enclosingEntityType, boolean excludeDisabled) throws SQLException {
		ArgChecks.notNull(sel, "sel");
		// ------------------------------
		// AtomicSelection
		// ------------------------------
		if (sel instanceof AtomicSelection) {
			AtomicSelection atomicSel = (AtomicSelection) sel;
			String prefix;
			if (enclosingEntityType == EntityType.SUBSTITUTION_RULE && atomicSel.getEntityType() == EntityType.ROLE) {
				// special case handling, we use the prefix of the NEXT table, as Role is the actual ultimate starting point
				prefix = "T" + (currentTableIndex() + 1) + ".";
			} else {
				prefix = "T" + currentTableIndex() + ".";
			}
			where.append(OmmDefImplTools.formatAsSqlCondition(con, prefix + atomicSel.getAttributeName(), atomicSel.getCmpOperator(),
					atomicSel.getValue()));
			// restrict to enabled afterwards (if flag was set)
			if (excludeDisabled && !"enabled".equalsIgnoreCase(atomicSel.getAttributeName())) {
				where.append(" AND ").append(prefix).append("enabled").append(" = 1");
			}
			// ------------------------------
			// ComplexSelection
			// ------------------------------
		} else if (sel instanceof ComplexSelection) {
			ComplexSelection cmplSel = (ComplexSelection) sel;
			where.append('(');
			int count = cmplSel.getSubSelectionCount();
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					where.append(' ');
					switch (cmplSel.getType()) {
					case CONJUNCTION:
						where.append("AND");
						break;
					case DISJUNCTION:
						where.append("OR");
						break;
					default:
						String msg = "Unrecognised type of ComplexSelection encountered: " + cmplSel.getType();
						logger.severe(msg);
						throw new IllegalStateException(msg);
					}
					where.append(' ');
				}
				toSql(cmplSel.getSubSelectionAt(i), enclosingEntityType, excludeDisabled);
			}
			where.append(')');
			// ------------------------------
			// Unknown / unrecognised subclass
			// ------------------------------
		} else {
			// should never be the case!
			String msg = "Unrecognised/unknown subclass of Selection encountered: " + sel.getClass();
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Helper methods for getting the table index for the most recently added SQL row-constructor. This number is needed to resolve the
	 * reference for the use in WHERE-conditions.
	 *
	 * @return the current SQL table reference number
	 */
	private int currentTableIndex() {
		// Throws if no alias has been handed out yet, because index 0 is only valid after
		// nextTableIndex has been called once.
		if (tableCounter == 0) {
			throw new IllegalStateException("You must at least once call getNextTableIndex() before calling this method!");
		}
		return tableCounter - 1;
	}

	/**
	 * Helper method for getting correct table index for next SQL row-constructor in FROM-part of query
	 *
	 * @return the next SQL table reference number
	 */
	private int nextTableIndex() {
		// Post-increment: returns the index for the new alias and advances the counter, so
		// currentTableIndex then returns the same value.
		return tableCounter++;
	}

	/**
	 * Helper method for resetting the table index to 0.
	 */
	private void resetTableIndex() {
		tableCounter = 0;
	}

}
