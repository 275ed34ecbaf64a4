package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import java.sql.Types;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.model.orgmodel.EntityType;

/**
 * The SQL statements of the org model manager on the table of the registered org policy script
 * services ({@link SQLTableNames#DYNAMIC_POLICY_SCRIPT_SERVICE}). The URIs of the services of a
 * script type are kept in rows numbered from 0 by <code>idx</code>; <code>lastContact</code> is the
 * time the service was last reached.
 */
final class SQLQueries {

	/** all registrations, ordered by script type and index */
	static final String SELECT_ALL_DYNAMIC_POLICY_SCRIPT_SERVICES = "SELECT scriptType, uris FROM "
			+ SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE + " ORDER BY scriptType, idx";

	/** registers the URIs (3) of a service for a script type (1) at an index (2); contacted now */
	static final String INSERT_DYNAMIC_POLICY_SCRIPT_SERVICE = "INSERT INTO " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE
			+ " (scriptType, idx, uris, lastContact) VALUES (?, ?, ?, CURRENT_TIMESTAMP)";

	/** notes the contact with the service of a script type (1) at an index (2) */
	static final String UPDATE_DYNAMIC_POLICY_SCRIPT_SERVICE_CONTACT = "UPDATE " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE
			+ " SET lastContact = CURRENT_TIMESTAMP WHERE scriptType = ? AND idx = ?";

	/** removes the service of a script type (1) at an index (2) */
	static final String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICE = "DELETE FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE
			+ " WHERE scriptType = ? AND idx = ?";

	/** removes all services of a script type (1) */
	static final String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICES = "DELETE FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE
			+ " WHERE scriptType = ?";

	private SQLQueries() {
	}

	/**
	 * The statement selects the columns id (1), enabled (2), userName (3) and hashalg (4) of the
	 * agent with the user name (parameter 1) whose password hash matches one of the hashes: the
	 * parameters 2i and 2i+1 (i = 1..n) give a password hash and the name of its algorithm.
	 *
	 * @param caseSensitive whether the user name is compared respecting the case
	 * @param hashCount the number of password hashes (at least 1)
	 * @return the statement that authenticates an agent by its user name and password
	 */
	static String getAuthenticateName(boolean caseSensitive, int hashCount) {
		StringBuilder sb = new StringBuilder("SELECT id, enabled, userName, hashalg FROM ");
		sb.append(SQLTableNames.getTableNameFor(EntityType.AGENT));
		// UPPER on both the column and the parameter makes the comparison ignore case.
		sb.append(caseSensitive ? " WHERE userName = ?" : " WHERE UPPER(userName) = UPPER(?)");
		sb.append(" AND (");
		// One (password, hashalg) pair per hash, joined by OR. For hashCount 2 this gives
		// ((password = ? AND hashalg = ?) OR (password = ? AND hashalg = ?)), so parameters 2 to
		// 5. hashCount must be at least 1, since with 0 the parentheses would stay empty.
		for (int i = 0; i < hashCount; i++) {
			if (i > 0) {
				sb.append(" OR ");
			}
			sb.append("(password = ? AND hashalg = ?)");
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * The statement takes no parameters: the caller executes it as it is, so the values are written
	 * into it, the script type formatted (and quoted) by the connection.
	 *
	 * @param con the connection the statement is for
	 * @param seconds the time in seconds after which a service counts as inactive
	 * @param scriptType the script type
	 * @param index the index of the service
	 * @return the statement that removes the service of the script type at the index if it has not
	 *         been reached for the given time
	 */
	static String deleteContactIfOlderThan(ExtendedConnection con, int seconds, String scriptType, int index) {
		// The offset is negated so that TIMESTAMPADD gives the current time minus the seconds.
		// With seconds 300, the row is deleted only if lastContact lies more than 300 seconds
		// back. The {fn ...} form is the JDBC escape syntax for scalar functions. The index is
		// written with %d, so only a number goes into the statement; the script type goes through
		// formatValue.
		return String.format("DELETE FROM %s WHERE scriptType = %s AND idx = %d"
				+ " AND lastContact < {fn TIMESTAMPADD(SQL_TSI_SECOND, %d, CURRENT_TIMESTAMP)}",
				SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE, con.formatValue(scriptType, Types.VARCHAR), index, -seconds);
	}
}
