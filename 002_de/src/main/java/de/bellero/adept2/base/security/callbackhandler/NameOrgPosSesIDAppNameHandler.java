package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

/**
 * Answers the questions for the name of the agent, the chosen org positions, the user session ID
 * and the name of the application.
 */
public class NameOrgPosSesIDAppNameHandler extends ChainingCallbackHandler
{
	private static final long serialVersionUID = 1L;

	private final String				name;
	private final List<QualifiedAgent>	orgPositions;
	private final String				appName;
	private final String				userSessionID;

	/**
	 * @param orgPositions
	 *            the org positions to choose
	 * @param appName
	 *            the name of the application, may be <code>null</code>
	 * @param userSessionID
	 *            the user session ID for the chosen org positions, may be <code>null</code>
	 */
	public NameOrgPosSesIDAppNameHandler(List<QualifiedAgent> orgPositions, String appName, String userSessionID)
	{
		// Without a name, the name callback is answered with the user name of the agent of the
		// first org position.
		this(null, orgPositions, appName, userSessionID);
	}

	/**
	 * @param name
	 *            the name of the agent, may be <code>null</code>
	 * @param orgPositions
	 *            the org positions to choose
	 * @param appName
	 *            the name of the application, may be <code>null</code>
	 * @param userSessionID
	 *            the user session ID for the chosen org positions, may be <code>null</code>
	 */
	public NameOrgPosSesIDAppNameHandler(String name, List<QualifiedAgent> orgPositions, String appName, String userSessionID)
	{
		// Ends the chain: no other handler answers what this one leaves open.
		super(null);
		this.name = name;
		// Copied so that later changes to the caller's list do not alter the choice; a null list
		// fails here.
		this.orgPositions = new ArrayList<QualifiedAgent>(orgPositions);
		this.appName = appName;
		this.userSessionID = userSessionID;
	}

	@Override
	protected boolean answer(Callback callback)
	{
		// without a name, the agent of the org positions is the one to authenticate
		String n = (null != name) ? name : orgPositions.isEmpty() ? null : orgPositions.get(0).getAgentUserName();
		// With no name and no org positions, the name callback stays unanswered and is rejected.
		if (callback instanceof NameCallback && null != n)
		{
			((NameCallback) callback).setName(n);
			return true;
		}
		// Always answered, even with an empty list: every given org position is selected.
		if (callback instanceof OrgPositionChoiceCallback)
		{
			((OrgPositionChoiceCallback) callback).setSelectedAgents(orgPositions);
			return true;
		}
		if (callback instanceof AppNameCallback)
		{
			((AppNameCallback) callback).setName(appName);
			return true;
		}
		if (callback instanceof UserSessionIDCallback)
		{
			// With a null ID the callback still counts as answered but gets no IDs, which is
			// allowed.
			if (null != userSessionID)
			{
				UserSessionIDCallback usc = (UserSessionIDCallback) callback;
				// Every agent asked for gets the same ID, e.g. three agents are all bound to one
				// user session.
				for (QualifiedAgent agent : usc.getAgents())
					usc.setUserSessionID(agent, userSessionID);
			}
			return true;
		}
		return false;
	}
}
