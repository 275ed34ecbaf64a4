package de.bellero.adept2.base.security.callbacks;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Asks for the user session IDs the org positions of an authenticated agent are to be bound to.
 */
public class UserSessionIDCallback implements Callback, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<QualifiedAgent>		agents;
	private final Map<QualifiedAgent, String>	userSessionIDs;

	/**
	 * @param agents
	 *            the org positions of the agent
	 */
	public UserSessionIDCallback(List<QualifiedAgent> agents)
	{
		// Copied and wrapped, so the list of positions cannot change after construction.
		this.agents = Collections.unmodifiableList(new ArrayList<QualifiedAgent>(agents));
		this.userSessionIDs = new HashMap<QualifiedAgent, String>();
	}

	/**
	 * @return the org positions of the agent
	 */
	public List<QualifiedAgent> getAgents()
	{
		return agents;
	}

	/**
	 * @param agent
	 *            one of the org positions
	 * @param userSessionID
	 *            the user session ID for it
	 */
	public void setUserSessionID(QualifiedAgent agent, String userSessionID)
	{
		// Any agent is accepted, including one not in getAgents(), and a null ID is stored as
		// well.
		userSessionIDs.put(agent, userSessionID);
	}

	/**
	 * @param agent
	 *            one of the org positions
	 * @return the user session ID set for it, otherwise the one the agent already has
	 */
	public String getUserSessionID(QualifiedAgent agent)
	{
		// containsKey rather than a null check, so an ID explicitly set to null overrides the ID
		// the agent already has.
		if (userSessionIDs.containsKey(agent))
			return userSessionIDs.get(agent);
		return agent.getUserSessionID();
	}
}
