/*
 * Holds three sub-components (configuration, resources, icons) and hands them out through getters.
 * The constructor only declares dependencies; the components are built in init, so every getter
 * returns null until init has run. One DefaultGlobalConfiguration object backs both the EC and the
 * user configuration views. The annotation supplies defaults: an iterator alive time of 80000 ms,
 * and the same Supervisor role expression for all three SAR properties.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalEcConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.core.globalprovider.IconProvider;
import de.bellero.adept2.core.globalprovider.ResourceProvider;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the global provider, which only is a delegator to the other components.
 */
@ConfigurationDescription(
		properties = {
				@Property(
						name = DefaultGlobalConfiguration.CONF_ITERATOR_ALIVE_TIME,
						type = Property.Type.LONG,
						defaultValue = /* 80 seconds */ "80000",
						description = "The time in milliseconds to keep iterators of the global configuration alive, that is, the iterator holds an open connection to the corresponding result set."
							+ ""),
				@Property(
						name = DefaultGlobalConfiguration.CONF_EC_CONF_CHANGE_SAR,
						defaultValue = "Role(name='Supervisor')",
						description = "The SAR specifying the users that may change the configurations of executable components."
							+ ""),
				@Property(
						name = DefaultGlobalConfiguration.CONF_GLOBAL_CONF_CHANGE_SAR,
						defaultValue = "Role(name='Supervisor')",
						description = "The SAR specifying the users that may change the global configurations."
							+ ""),
				@Property(
						name = DefaultGlobalConfiguration.CONF_USER_CONF_ACCESS_SAR,
						defaultValue = "Role(name='Supervisor')",
						description = "The SAR specifying the users that may access the user-specific configurations (besides the user himself)."
							+ "")
		}
	)
public class DefaultGlobalProvider extends AbstractAuthenticatedService implements GlobalProvider {

	/** The sub-component for global configuration. */
	protected DefaultGlobalConfiguration globalConfiguration;

	/** The sub-component for resources. */
	protected DefaultResourceProvider resourceProvider;

	/** The sub-component for icons. */
	protected DefaultIconProvider iconProvider;

	/**
	 * Creates a new default global provider.
	 * 
	 * @param configuration
	 *		The configuration.
	 * @param registry
	 *		The dependency registry.
	 * @throws ConfigurationException
	 *		If there is a problem with the configuration of this service itself.
	 */
	public DefaultGlobalProvider(Configuration configuration, Registry registry) throws ConfigurationException {
		// The superclass gets four required dependency names and no optional ones.
		// DefaultGlobalConfiguration looks up "OrgModelManager" in the registry during init, so
		// that name has to stay in the required list.
		super(
				configuration,
				registry,
				new String[] { /* required */
						"JDBCDataSource",
						"GlobalTransactionManager",
						"OrgModelManager",
						"ActivityRepository"
				},
				new String[] { /* optional */},
				GlobalProvider.class);
	}

	// Base initialization runs first, then one system session is created and shared by all three
	// component constructors. If DefaultGlobalConfiguration throws AbortServiceException, the
	// resource and icon fields stay unset.
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// initiate service
		super.init(localExportedUris, globalExportedUris);

		// create a system session for initialization
		final SessionToken initSession = createSession();

		// create and assign components
		globalConfiguration = new DefaultGlobalConfiguration(configuration, getDependencyRegistry(), initSession,
				this);
		// The resource provider gets the same session and registry, with this service as its
		// owner.
		resourceProvider = new DefaultResourceProvider(this, getDependencyRegistry(), initSession);
		iconProvider = new DefaultIconProvider(this, getDependencyRegistry(), initSession);
	}

	@Override
	public GlobalConfiguration getGlobalConfiguration() {
		// Delegates to the EC getter, so this returns the same object as the EC and user views.
		return getGlobalEcConfiguration();
	}

	@Override
	public GlobalEcConfiguration getGlobalEcConfiguration() {
		// The same instance is returned by getGlobalUserConfiguration, so its access checks apply
		// to both interfaces.
		return globalConfiguration;
	}

	@Override
	public GlobalUserConfiguration getGlobalUserConfiguration() {
		// Returns null if called before init.
		return globalConfiguration;
	}

	@Override
	public ResourceProvider getResourceProvider() {
		// Returns null until init has built the resource provider.
		return resourceProvider;
	}

	@Override
	public IconProvider getIconProvider() {
		// Returns null until init has built the icon provider.
		return iconProvider;
	}
}
