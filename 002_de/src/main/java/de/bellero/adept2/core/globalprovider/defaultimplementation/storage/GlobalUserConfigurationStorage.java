package de.bellero.adept2.core.globalprovider.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Set;

/**
 * Stores the configurations of users per namespace. A user is given by the pair of agent ID and org
 * position ID; <code>null</code> stands for the global configuration shared by all users.
 */
public interface GlobalUserConfigurationStorage {

	/**
	 * As in every method here, a null agent selects the global configuration rather than that of a
	 * single user.
	 */
	public Set<String> getNamespaces(SessionToken session, Pair<Long, Long> agent);

	/**
	 * Each step of the iterator yields a list of namespaces, not a single name.
	 */
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, Pair<Long, Long> agent);

	public Configuration getConfiguration(SessionToken session, String namespace, Pair<Long, Long> agent);

	public void setConfiguration(SessionToken session, String namespace, Pair<Long, Long> agent, Configuration conf);
}
