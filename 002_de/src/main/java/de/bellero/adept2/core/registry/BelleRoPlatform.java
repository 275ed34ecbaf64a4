package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * A running platform: it loads the root configuration, creates and starts the root registry with
 * the services to start automatically and hands out the client service of the platform. A platform
 * is started by its constructor and stopped by {@link #terminate()}.
 */
public class BelleRoPlatform
{
	private static final Logger				logger	= LoggerTools.getLogger(BelleRoPlatform.class);

	private final UrlConfigurationManager	configurationManager;
	private final PlatformRegistry			registry;
	private final Registry					registryView;
	private boolean							terminated;

	/**
	 * Starts a platform with the root configuration named by the system properties or the environment, or found on
	 * the class path.
	 * 
	 * @throws AbortServiceException
	 *             if the platform cannot be started
	 */
	public BelleRoPlatform() throws AbortServiceException
	{
		this(null, new SystemPropertyProvider(true, true));
	}

	/**
	 * Starts a platform with the root configuration named by the system properties or the environment, or found on
	 * the class path, overridden by the given entries.
	 * 
	 * @param configuration
	 *            entries lying over the root configuration, may be <code>null</code>
	 * @throws AbortServiceException
	 *             if the platform cannot be started
	 */
	public BelleRoPlatform(Configuration configuration) throws AbortServiceException
	{
		this(configuration, new SystemPropertyProvider(true, true));
	}

	/**
	 * Starts a platform with the root configuration named by the given provider, or found on the class path.
	 * 
	 * @param provider
	 *            provides the properties of the platform
	 * @throws AbortServiceException
	 *             if the platform cannot be started
	 */
	public BelleRoPlatform(ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this(null, provider);
	}

	/**
	 * Starts a platform.
	 * 
	 * @param configuration
	 *            entries lying over the root configuration, may be <code>null</code>
	 * @param provider
	 *            provides the properties of the platform, e.g. the location of the root configuration
	 * @throws AbortServiceException
	 *             if the platform cannot be started
	 */
	public BelleRoPlatform(Configuration configuration, ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		this.configurationManager = new UrlConfigurationManager(provider, configuration);
		Configuration root = this.configurationManager.getRootConfiguration();

		Pair<String, Boolean> version = Version.getVersionInformation(BelleRoPlatform.class);
		// The version flag marks a pre-release build. The resulting pair is handed to the
		// registry.
		SerialisablePair<String, String> release = new SerialisablePair<String, String>(version.getFirst(),
				version.getSecond().booleanValue() ? "pre-release" : "release");

		// check the root configuration and write the defaults the registry reads when it is created
		ConfigurationDescriptionTools.validateConfigurationDescription(PlatformRegistry.class);
		ConfigurationDescriptionTools.validateConfiguration(root, PlatformRegistry.class, "RootRegistry");

		this.registry = new PlatformRegistry(this.configurationManager, root, null, release);
		this.terminated = false;

		// the starting thread is privileged for the registry while it starts it
		this.registry.privilegeThread();
		try
		{
			// The registry's own URI is its only URI.
			this.registry.init(new URI[] { this.registry.getRegistryURI() }, null);
			this.registry.start();
			this.registry.signalStart();
		}
		catch (AbortServiceException | RuntimeException | Error e)
		{
			// a partially started registry is shut down (again) before the failure is passed on
			this.terminated = true;
			// Errors are caught as well, so any failure of the start shuts the registry down.
			// Setting terminated keeps a later terminate() from shutting it down again.
			try
			{
				this.registry.shutdown(true);
			}
			catch (RuntimeException re)
			{
				// A failure of this shutdown is only logged, so the start failure thrown below is
				// not hidden.
				logger.log(Level.WARNING, "An exception occurred while shutting down the registry after its start failed.", re);
			}
			// The original exception is rethrown with its own type.
			throw e;
		}
		finally
		{
			// The thread loses its privilege whether the start succeeded or failed.
			this.registry.unprivilegeThread();
		}

		// The view is created only after a successful start. The constructor throws otherwise, so
		// getRegistry() never sees it unset.
		this.registryView = this.registry.createPlatformView();
		if (logger.isLoggable(Level.INFO))
			logger.info(String.format("Platform '%s' started.", this.registry.getServiceInstanceName().getThird()));
	}

	/**
	 * Returns the client service of the platform, i.e. the default instance of the component type
	 * <code>ClientService</code>.
	 * 
	 * @return the client service
	 * @throws AbortServiceException
	 *             if the client service is not declared or cannot be started
	 */
	public ClientService getClientService() throws AbortServiceException
	{
		String name = this.registry.getDefaultInstanceName("ClientService");
		if (null == name)
		{
			String msg = "The platform has no client service. Declare the component type 'ClientService'.";
			throw new ServiceNotKnownException(this.registry.getServiceInstanceName().getFirst(), "ClientService", null, msg);
		}
		// Each call opens a new session for the lookup.
		return this.registry.getPlatformService(this.registry.createSession(), name, ClientService.class);
	}

	/**
	 * @return the root configuration of the platform
	 */
	public Configuration getRootConfiguration()
	{
		return this.configurationManager.getRootConfiguration();
	}

	/**
	 * @return the root registry as seen by a service declared in it
	 */
	public Registry getRegistry()
	{
		return this.registryView;
	}

	/**
	 * Shuts the platform down. Further calls do nothing.
	 */
	public void terminate()
	{
		// Only the flag is tested and set under the lock, so exactly one caller shuts down. Others
		// return at once, possibly before that shutdown has finished.
		synchronized (this)
		{
			if (this.terminated)
				return;
			this.terminated = true;
		}
		try
		{
			this.registry.shutdown(false);
			if (logger.isLoggable(Level.INFO))
				logger.info("Platform terminated.");
		}
		catch (RuntimeException re)
		{
			// Runtime failures are logged, not thrown. The platform stays marked terminated, so a
			// later call does not retry.
			logger.log(Level.SEVERE, "An exception occurred while terminating the platform.", re);
		}
	}
}
