package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.commons.configuration2.Configuration;

/**
 * Base class of the services that act as an ordinary agent instead of the privileged system
 * agent, e.g. an automatic client working off a worklist. The service authenticates with the
 * credentials of its configuration when it is initialised.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractNonPrivilegedService.CONF_USER_NAME, isRequired = true,
				description = "The user name of the agent the service acts as."),
		@Property(name = AbstractNonPrivilegedService.CONF_ORG_POSITION_ID, type = Property.Type.LONG, isRequired = true,
				description = "The ID of the org position of the agent the service acts as."),
		@Property(name = AbstractNonPrivilegedService.CONF_PASSWORD, defaultValue = "",
				description = "The (encrypted) password of the agent the service acts as.") })
public abstract class AbstractNonPrivilegedService extends AbstractADEPT2Service
{
	// These names are the property keys declared in the ConfigurationDescription above, so
	// renaming one changes the configuration the service expects.
	protected static final String CONF_USER_NAME = "ServiceAuthUserName";
	protected static final String CONF_ORG_POSITION_ID = "ServiceAuthOrgPosID";
	protected static final String CONF_PASSWORD = "ServiceAuthPassword";

	// This is null until init authenticates. It is volatile because init sets it and other threads
	// read it through getSessionFactory.
	private volatile ClientSessionFactory sessionFactory;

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
	protected AbstractNonPrivilegedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices,
			Class<?> serviceInterface)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, serviceInterface);
	}

	/**
	 * Initialises the service and authenticates the agent of its configuration.
	 */
	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		// The base initialisation runs first, so authentication is tried only after it has
		// succeeded.
		super.init(localUris, globalUris);

		SecurityManager sm = registry.getSecurityManager();
		String userName = configuration.getString(CONF_USER_NAME);
		// The org position is declared required with no default, so it is read without a fallback.
		long orgPositionID = configuration.getLong(CONF_ORG_POSITION_ID);
		// The message is built once before the try, so every failure reports the same service,
		// agent and org position.
		String msg = "The service '%s' could not authenticate as agent '%s' in org position %d.";
		msg = String.format(msg, getClass().getName(), userName, orgPositionID);
		try
		{
			// A missing password falls back to the declared default, the empty string.
			this.sessionFactory = sm.authenticate(userName, orgPositionID, ConfigurationTools.parsePassword(configuration, CONF_PASSWORD));
		}
		catch (AuthenticationException ae)
		{
			throw new AbortServiceException(msg, ae);
		}
		catch (DataSourceException dse)
		{
			throw new AbortServiceException(msg, dse);
		}
		catch (GeneralSecurityException gse)
		{
			// Only this cause gets the extra hint, because it comes from parsing the configured
			// password rather than from authenticating.
			throw new AbortServiceException(msg + " The password cannot be parsed.", gse);
		}
	}

	/**
	 * @return the session factory of the agent of the service
	 * @throws InvalidServiceStateException
	 *             if the service is not authenticated yet
	 */
	protected ClientSessionFactory getSessionFactory()
	{
		// The volatile field is read once into a local, so the null check and the return see the
		// same value.
		ClientSessionFactory ret = this.sessionFactory;
		if (null == ret)
			throw new InvalidServiceStateException(String.format("The service '%s' is not authenticated yet.", getClass().getName()));
		return ret;
	}

	/**
	 * @return a new top-level session of the agent of the service
	 */
	protected SessionToken createSession()
	{
		// Each call yields a new top-level session of the service's agent.
		return getSessionFactory().getSessionToken();
	}
}
