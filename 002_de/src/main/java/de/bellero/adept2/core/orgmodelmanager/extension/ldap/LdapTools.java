package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.util.types.Pair;

/**
 * Makes and reads the unique IDs of the org positions the LDAP synchronisation creates
 * automatically for agents (and their org units). Such an ID names the agent and, for an org
 * position created for an affiliation, the org unit, each by its ID in the org model or (in older
 * IDs) by its DN:
 *
 * <pre>
 * AutoGenOrgPos(#17)                   agent ID 17
 * AutoGenOrgPos(#17;#4)                agent ID 17, org unit ID 4
 * AutoGenOrgPos(dn=uid=jdoe,ou=People) agent DN
 * </pre>
 *
 * Within a DN the characters '\', ';' and ')' are escaped by a preceding '\'.
 */
class LdapTools {

	/**
	 * PREFIX and SUFFIX enclose every generated ID; parseOpUid rejects any string that does not
	 * start and end with them.
	 */
	private static final String PREFIX = "AutoGenOrgPos(";
	private static final String SUFFIX = ")";
	private static final String ID_MARK = "#";
	private static final String DN_MARK = "dn=";
	private static final char SEPARATOR = ';';
	/**
	 * The escape character is itself escaped, so a '\' in a DN is written as '\\' and unescape
	 * turns it back into one '\'.
	 */
	private static final char ESCAPE = '\\';

	private LdapTools() {
	}

	/**
	 * @param agentId the ID of the agent
	 * @return the ID of the org position created for the agent
	 */
	static String createOpUid(long agentId) {
		return PREFIX + ID_MARK + agentId + SUFFIX;
	}

	/**
	 * @param agentDn the DN of the agent
	 * @return the (older) ID of the org position created for the agent
	 */
	static String createOpUid(String agentDn) {
		return PREFIX + DN_MARK + escape(agentDn) + SUFFIX;
	}

	/**
	 * @param agentId the ID of the agent
	 * @param orgUnitId the ID of the org unit
	 * @return the ID of the org position created for the agent in the org unit
	 */
	static String createOpUid(long agentId, long orgUnitId) {
		// Numeric IDs contain no separator or ')', so they need no escaping. Agent 17 in org unit
		// 4 gives AutoGenOrgPos(#17;#4).
		return PREFIX + ID_MARK + agentId + SEPARATOR + ID_MARK + orgUnitId + SUFFIX;
	}

	/**
	 * @param agentDn the DN of the agent
	 * @param orgUnitDn the DN of the org unit
	 * @return the (older) ID of the org position created for the agent in the org unit
	 */
	static String createOpUid(String agentDn, String orgUnitDn) {
		return PREFIX + DN_MARK + escape(agentDn) + SEPARATOR + DN_MARK + escape(orgUnitDn) + SUFFIX;
	}

	/**
	 * @param opUid the unique ID of an org position, may be <code>null</code>
	 * @return the agent and the org unit (<code>null</code> if none) the org position was created
	 *         for, each as (ID, <code>null</code>) or (<code>null</code>, DN); or <code>null</code> if
	 *         the ID is none of an automatically created org position
	 */
	static Pair<Pair<Long, String>, Pair<Long, String>> parseOpUid(String opUid) {
		if (null == opUid || !opUid.startsWith(PREFIX) || !opUid.endsWith(SUFFIX)) {
			return null;
		}
		// Only the last character is cut off, so a DN ending in an escaped ')' keeps that ')' in
		// the body.
		String body = opUid.substring(PREFIX.length(), opUid.length() - SUFFIX.length());
		// split at the first unescaped separator
		int sep = -1;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (ESCAPE == c) {
				// The character after an escape is skipped, so an escaped ';' inside a DN is not
				// taken as the separator.
				i++;
			}
			else if (SEPARATOR == c) {
				sep = i;
				break;
			}
		}
		// Without a separator, the whole body names the agent and there is no org unit.
		Pair<Long, String> agent = parsePart(-1 == sep ? body : body.substring(0, sep));
		Pair<Long, String> orgUnit = -1 == sep ? null : parsePart(body.substring(sep + 1));
		// If the org unit part after a separator cannot be parsed, the whole ID is rejected rather
		// than the org unit being dropped. Each part is parsed on its own, so a mix of ID and DN
		// is accepted.
		if (null == agent || (-1 != sep && null == orgUnit)) {
			return null;
		}
		return new Pair<>(agent, orgUnit);
	}

	private static Pair<Long, String> parsePart(String part) {
		Pair<Long, String> ret = null;
		if (part.startsWith(ID_MARK)) {
			try {
				// Text that is not numeric, or a bare '#', throws NumberFormatException; the part
				// then counts as unparsable.
				ret = new Pair<>(Long.valueOf(part.substring(ID_MARK.length())), null);
			}
			catch (NumberFormatException nfe) {
				ret = null;
			}
		}
		else if (part.startsWith(DN_MARK)) {
			// A part with neither '#' nor 'dn=' leaves ret null.
			ret = new Pair<>(null, unescape(part.substring(DN_MARK.length())));
		}
		return ret;
	}

	private static String escape(String s) {
		// The extra 4 characters leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 4);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (ESCAPE == c || SEPARATOR == c || ')' == c) {
				sb.append(ESCAPE);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A lone escape at the very end is kept as it is, since no character follows it.
			if (ESCAPE == c && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
