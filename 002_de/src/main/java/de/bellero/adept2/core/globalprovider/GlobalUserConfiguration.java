package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.Set;

/**
 * The configurations of users (an agent in an org position) and the global ones shared by all users,
 * each kept per namespace.
 */
public interface GlobalUserConfiguration {

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The namespaces having global user configurations.
	 */
	public Set<String> getGlobalNamespaces(SessionToken session);

	/**
	 * @see #getGlobalNamespaces(SessionToken)
	 */
	public RemoteIterator<List<String>> getGlobalNamespacesIterator(SessionToken session);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param agentId
	 *            The ID of the agent.
	 * @param orgPosId
	 *            The ID of the org position of the agent.
	 * @return The namespaces having configurations of the user.
	 */
	public Set<String> getNamespaces(SessionToken session, long agentId, long orgPosId);

	/**
	 * @see #getNamespaces(SessionToken, long, long)
	 */
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, long agentId, long orgPosId);

	/**
	 * The configuration shared by all users for the namespace, independent of agent and org
	 * position.
	 */
	public Configuration getGlobalConfiguration(SessionToken session, String namespace);

	public void setGlobalConfiguration(SessionToken session, String namespace, Configuration conf);

	/**
	 * The configuration of one user, keyed by the agent together with the org position, per
	 * namespace.
	 */
	public Configuration getConfiguration(SessionToken session, String namespace, long agentId, long orgPosId);

	/**
	 * Stores the user's configuration under the same namespace, agent and org position that
	 * getConfiguration reads.
	 */
	public void setConfiguration(SessionToken session, String namespace, long agentId, long orgPosId, Configuration conf);
}
