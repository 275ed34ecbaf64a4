package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.Set;

/**
 * The global configurations of the executable components: reading (see {@link GlobalConfiguration})
 * and storing the productive and test configurations of a namespace, an executable component, an
 * operation or an activity.
 */
public interface GlobalEcConfiguration extends GlobalConfiguration {

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The namespaces having configurations.
	 */
	public Set<String> getNamespaces(SessionToken session);

	/**
	 * @see #getNamespaces(SessionToken)
	 */
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session);

	/**
	 * Stores the productive configuration for the namespace alone. The overloads below store at
	 * the component, operation and activity levels, and the getConfiguration overload with the
	 * same names reads them back.
	 */
	public void setConfiguration(SessionToken session, String namespace, Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName, Configuration configuration);

	/**
	 * Test counterparts of setConfiguration, at the same levels. The getTestConfiguration overload
	 * with the same names reads them back.
	 */
	public void setTestConfiguration(SessionToken session, String namespace, Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName, Configuration configuration);
}
