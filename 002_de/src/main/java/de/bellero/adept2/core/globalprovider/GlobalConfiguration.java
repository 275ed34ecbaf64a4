package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;

/**
 * Reads the configurations of a namespace: the productive one and the one for tests, each stored
 * for the namespace alone or for an executable component, an operation of it or an activity of the
 * operation. A configuration not stored returns <code>null</code>.
 */
public interface GlobalConfiguration {

	/**
	 * The productive configuration stored for the namespace alone. Each overload with more names
	 * addresses a narrower level: component, then operation, then activity.
	 */
	public Configuration getConfiguration(SessionToken session, String namespace);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName);

	/**
	 * The same levels as getConfiguration, but for the test configuration, which is kept apart
	 * from the productive one.
	 */
	public Configuration getTestConfiguration(SessionToken session, String namespace);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName);
}
