/*
 * Defines the storage behind the executable-component configurations. Every getter and setter
 * comes in four overloads whose extra arguments narrow the scope from namespace to executable
 * component, operation and activity. A parallel set of methods handles test configurations apart
 * from the productive ones.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.Set;

/**
 * Stores the productive and test configurations of the executable components per namespace,
 * executable component, operation and activity.
 */
public interface GlobalEcConfigurationStorage {

	public Set<String> getNamespaces(SessionToken session);

	/**
	 * Same namespaces as getNamespaces, but handed out as a RemoteIterator of list chunks rather
	 * than one Set.
	 */
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session);

	/**
	 * The getters take the same scope arguments, in the same order, as the matching setters
	 * further down.
	 */
	public Configuration getConfiguration(SessionToken session, String namespace);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String opName);

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String opName, String actName);

	public Configuration getTestConfiguration(SessionToken session, String namespace);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String opName);

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String opName,
			String actName);

	/**
	 * Setters take the configuration last, after the namespace and whichever of ecName, opName and
	 * actName set the scope.
	 */
	public void setConfiguration(SessionToken session, String namespace, Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, String opName,
			Configuration configuration);

	public void setConfiguration(SessionToken session, String namespace, String ecName, String opName, String actName,
			Configuration configuration);

	/**
	 * Test counterparts of the setters above, with identical scope arguments but writing the test
	 * configuration instead of the productive one.
	 */
	public void setTestConfiguration(SessionToken session, String namespace, Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String opName,
			Configuration configuration);

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String opName, String actName,
			Configuration configuration);
}
