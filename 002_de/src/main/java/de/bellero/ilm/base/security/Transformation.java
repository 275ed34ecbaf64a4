package de.bellero.ilm.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbackhandler.NameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NamePasswordHandler;
import de.bellero.adept2.base.security.callbackhandler.PasswordHandler;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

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
					single = (null != agents && 1 == agents.size()) ? agents.get(0) : null;
				}
			}
		}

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
	 * Without a user name, a password gives a password handler and a list of agents an agent
	 * handler. With a user name, a password gives a name/password handler, no further data a name
	 * handler and a list of agents a name/agent handler. Other combinations give no handler.
	 *
	 * @param authData
	 *            the authentication data (may be <code>null</code>)
	 * @return the callback handler (may be <code>null</code>) and the arbitrary data (may be
	 *         <code>null</code>)
	 */
	public static Pair<AFCallbackHandler, byte[]> afCallbackHandlerfromIlm(final List<AuthenticationData> authData) {
		String userName = null;
		String password = null;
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
				} else if (ad instanceof AuthDataOrgPosList && null != ((AuthDataOrgPosList) ad).agents) {
					List<de.bellero.ilm.base.sessionmanagement.QualifiedAgent> list = ((AuthDataOrgPosList) ad).agents;
					agents = new ArrayList<>(list.size());
					for (de.bellero.ilm.base.sessionmanagement.QualifiedAgent qa : list) {
						agents.add(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(qa));
					}
				}
			}
		}

		AFCallbackHandler handler = null;
		if (null != password) {
			// a password wins over the agents
			if (null == userName) {
				handler = new PasswordHandler(password);
			} else {
				handler = new NamePasswordHandler(userName, password);
			}
		} else if (null != agents && 0 < agents.size()) {
			if (null == userName) {
				handler = new NameOrgPosSesIDAppNameHandler(agents, null, null);
			} else {
				handler = new NameOrgPosSesIDAppNameHandler(userName, agents, null, null);
			}
		} else if (null != userName && null == agents) {
			handler = new NameHandler(userName);
		}

		return new Pair<>(handler, data);
	}
}
