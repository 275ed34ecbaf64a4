package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * A service whose configuration can be read and partly changed at runtime.
 */
public interface ConfigurableService extends ADEPT2Service
{
	/**
	 * @param session
	 *            the session of the caller
	 * @return a copy of the configuration of the service
	 */
	public Configuration getConfiguration(SessionToken session);

	/**
	 * @param session
	 *            the session of the caller
	 * @param key
	 *            the key
	 * @return the value of the key or <code>null</code>
	 */
	public String getConfigurationValue(SessionToken session, String key);

	/**
	 * @param session
	 *            the session of the caller
	 * @return the keys whose values can be changed at runtime
	 */
	public List<String> getChangeableConfigurationKeys(SessionToken session);

	/**
	 * Changes a value of the configuration, an empty value removes it.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param key
	 *            a changeable key
	 * @param value
	 *            the new value
	 * @throws ConfigurationException
	 *             if the key cannot be changed or the value is invalid
	 */
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException;
}
