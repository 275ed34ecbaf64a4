package de.bellero.adept2.base.configuration;

import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * Provides the configurations of the instances declared in a registry. A configuration manager is
 * bound to one registry; the registries declared in it get child managers.
 */
public interface ConfigurationManager
{
	/**
	 * Creates the configuration manager for a registry declared in the registry of this manager.
	 * 
	 * @param simpleInstanceName
	 *            the simple instance name of the child registry, <code>null</code> for the root registry
	 * @param componentType
	 *            the component type of the child registry, <code>null</code> for the root registry
	 * @return the child configuration manager
	 */
	public ConfigurationManager createChild(String simpleInstanceName, String componentType);

	/**
	 * Returns the configuration of an instance declared in the registry of this manager.
	 * 
	 * @param simpleInstanceName
	 *            the simple name of the instance
	 * @param componentType
	 *            the component type of the instance
	 * @return the configuration of the instance, never <code>null</code>
	 */
	public Configuration getConfiguration(String simpleInstanceName, String componentType);

	/**
	 * Replaces the variables (<code>${prefix:name}</code>) in the given values in place.
	 * 
	 * @param values
	 *            the values to interpolate
	 */
	public void replaceVariables(List<String> values);
}
