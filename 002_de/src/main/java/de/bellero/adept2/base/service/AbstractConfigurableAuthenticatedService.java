package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * Base class of the authenticated services whose configuration can be read and partly changed at
 * runtime. Subclasses define which keys are changeable and how a change takes effect.
 */
public abstract class AbstractConfigurableAuthenticatedService extends AbstractAuthenticatedService implements ConfigurableService
{
	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected AbstractConfigurableAuthenticatedService(Configuration configuration, Registry registry, Class<?> serviceInterface)
	{
		super(configuration, registry, serviceInterface);
	}

	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param startupRequiredServices
	 *            the component types of the services that have to be started before this service
	 * @param runtimeRequiredServices
	 *            the component types of the services used while the service runs
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected AbstractConfigurableAuthenticatedService(Configuration configuration, Registry registry, String[] startupRequiredServices,
			String[] runtimeRequiredServices, Class<?> serviceInterface)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, serviceInterface);
	}

	@Override
	public Configuration getConfiguration(SessionToken session)
	{
		// sessionActive is called before the try, so sessionFinished in the finally runs only for
		// a session that was activated, and it runs even if reading the configuration throws.
		super.sessionActive(session);
		try
		{
			// a copy with the resolved values, so the caller cannot change the configuration
			BaseConfiguration ret = new BaseConfiguration();
			for (Iterator<String> keys = configuration.getKeys(); keys.hasNext();)
			{
				String key = keys.next();
				List<Object> values = configuration.getList(key);
				// A key with one value stores that value itself, and a key with several values
				// stores the list. For example, [a] becomes "a" and [a, b] stays a list.
				ret.setProperty(key, (1 == values.size()) ? values.get(0) : values);
			}
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public String getConfigurationValue(SessionToken session, String key)
	{
		super.sessionActive(session);
		try
		{
			// For a key with several values, getString yields only the first of them.
			return configuration.getString(key);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public abstract List<String> getChangeableConfigurationKeys(SessionToken session);

	@Override
	public abstract void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException;

	/**
	 * Reports progress of the service on the console and in the log.
	 * 
	 * @param message
	 *            the message
	 */
	protected void consoleLog(String message)
	{
		// Progress goes to standard output as well as to the log, so it shows on the console
		// whatever the log is set to.
		System.out.println(message);
		logger.info(message);
	}
}
