package de.bellero.ilm.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbackhandler.NameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NamePasswordHandler;
import de.bellero.adept2.base.security.callbackhandler.PasswordHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Transformation of authentication data between this API and the adept2-equivalent.
 */
public class Transformation {

	/**
	 * Extracts the basic credentials from the authentication data: the user name, the password and
	 * the user session identifier, together with the organisational position. The user session
	 * identifier and, if no {@link AuthDataOrgPos} is given, the organisational position are taken
	 * from an {@link AuthDataOrgPosList} holding exactly one agent. If an entry occurs several
	 * times, the last one wins.
	 *
	 * @param authData
	 *            the authentication data (may be <code>null</code>)
	 * @return the array of user name, password and user session identifier (each may be
	 *         <code>null</code>) and the identifier of the organisational position (may be
	 *         <code>null</code>)
	 */
	public static Pair<String[], Long> basicCredFromIlm(final List<AuthenticationData> authData) {
		// Index 0 holds the user name, index 1 the password and index 2 the user session
		// identifier.
		String[] cred = new String[3];
		Long orgPosId = null;
		de.bellero.ilm.base.sessionmanagement.QualifiedAgent single = null;

		if (null != authData) {
			for (AuthenticationData ad : authData) {
				if (ad instanceof AuthDataUserName) {
					cred[0] = ((AuthDataUserName) ad).userName;
				} else if (ad instanceof AuthDataPassword) {
					cred[1] = ((AuthDataPassword) ad).password;
				} else if (ad instanceof AuthDataOrgPos) {
					orgPosId = ((AuthDataOrgPos) ad).orgPosId;
				} else if (ad instanceof AuthDataOrgPosList) {
					List<de.bellero.ilm.base.sessionmanagement.QualifiedAgent> agents = ((AuthDataOrgPosList) ad).agents;
					// Each agent list replaces the earlier one. A null list, or one without
					// exactly one agent, resets single to null. For example, a one-agent list
					// followed by a two-agent list leaves no single agent.
					single = (null != agents && 1 == agents.size()) ? agents.get(0) : null;
				}
			}
		}

		// An explicit AuthDataOrgPos beats the single agent's position wherever it stands in the
		// list. The session identifier can come only from a single agent.
		if (null != single) {
			cred[2] = single.userSessionId;
			if (null == orgPosId) {
				orgPosId = single.orgPosId;
			}
		}
		return new Pair<>(cred, orgPosId);
	}

	/**
	 * Creates the callback handler answering the questions of an authentication method from the
	 * authentication data, together with the arbitrary data ({@link AuthDataArbitrary}) passed to
	 * the method.
	 * <p>
	 * A password gives a password handler (a name/password handler with a user name), a list of
	 * agents without a password an agent handler (with the user name, if given), a user name alone
	 * a name handler. The organisational positions given ({@link AuthDataOrgPosList}, else
	 * {@link AuthDataOrgPos}) answer the choice of the organisational positions of a combined
	 * authentication behind a password or name handler. Other combinations give no handler.
	 *
	 * @param authData
	 *            the authentication data (may be <code>null</code>)
	 * @return the callback handler (may be <code>null</code>) and the arbitrary data (may be
	 *         <code>null</code>)
	 */
	public static Pair<AFCallbackHandler, byte[]> afCallbackHandlerfromIlm(final List<AuthenticationData> authData) {
		String userName = null;
		String password = null;
		Long orgPosId = null;
		List<QualifiedAgent> agents = null;
		byte[] data = null;

		if (null != authData) {
			for (AuthenticationData ad : authData) {
				if (ad instanceof AuthDataUserName) {
					userName = ((AuthDataUserName) ad).userName;
				} else if (ad instanceof AuthDataPassword) {
					password = ((AuthDataPassword) ad).password;
				} else if (ad instanceof AuthDataArbitrary) {
					data = ((AuthDataArbitrary) ad).data;
				} else if (ad instanceof AuthDataOrgPos) {
					orgPosId = ((AuthDataOrgPos) ad).orgPosId;
				} else if (ad instanceof AuthDataOrgPosList && null != ((AuthDataOrgPosList) ad).agents) {
					List<de.bellero.ilm.base.sessionmanagement.QualifiedAgent> list = ((AuthDataOrgPosList) ad).agents;
					agents = new ArrayList<>(list.size());
					for (de.bellero.ilm.base.sessionmanagement.QualifiedAgent qa : list) {
						agents.add(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(qa));
					}
				}
			}
		}

		// the choice of the org positions (and their user sessions)
		AFCallbackHandler orgPositions = null;
		String userSessionId = null;
		// With several agents there is no session identifier. Once agents are given, orgPosId is
		// ignored.
		if (null != agents && 0 < agents.size()) {
			userSessionId = 1 == agents.size() ? agents.get(0).getUserSessionID() : null;
			orgPositions = new NameOrgPosSesIDAppNameHandler(agents, null, userSessionId);
		} else if (null != orgPosId) {
			orgPositions = new OrgPosIdHandler(orgPosId.longValue());
		}

		AFCallbackHandler handler = null;
		// A password takes precedence: agents and a user name then only add to the password
		// handler.
		if (null != password) {
			if (null == userName) {
				handler = new PasswordHandler(password, orgPositions);
			} else {
				handler = new NamePasswordHandler(userName, password, orgPositions);
			}
		} else if (null != agents && 0 < agents.size()) {
			if (null == userName) {
				// Without a user name, the handler for the agents' org positions is the whole
				// handler.
				handler = orgPositions;
			} else {
				handler = new NameOrgPosSesIDAppNameHandler(userName, agents, null, userSessionId);
			}
		} else if (null != userName && null == agents) {
			handler = new NameHandler(userName, orgPositions);
		}

		return new Pair<>(handler, data);
	}

	/**
	 * Chooses the agents of the offered ones that occupy the given organisational position.
	 */
	private static final class OrgPosIdHandler implements AFCallbackHandler {

		private static final long serialVersionUID = 1L;

		private final long orgPosId;

		OrgPosIdHandler(long orgPosId) {
			this.orgPosId = orgPosId;
		}

		@Override
		public Callback[] handle(Callback[] callbacks) throws UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				if (callback instanceof OrgPositionChoiceCallback) {
					OrgPositionChoiceCallback choice = (OrgPositionChoiceCallback) callback;
					// All offered agents at the position are chosen. If none match, an empty
					// selection is set.
					List<QualifiedAgent> chosen = new ArrayList<>(1);
					for (QualifiedAgent agent : choice.getChoices()) {
						if (orgPosId == agent.getOrgPositionID()) {
							chosen.add(agent);
						}
					}
					choice.setSelectedAgents(chosen);
				} else if (!(callback instanceof AppNameCallback) && !(callback instanceof UserSessionIDCallback)) {
					throw new UnsupportedCallbackException(callback);
				}
			}
			// The answers are stored in the callbacks themselves, so the same array is returned.
			return callbacks;
		}
	}
}
