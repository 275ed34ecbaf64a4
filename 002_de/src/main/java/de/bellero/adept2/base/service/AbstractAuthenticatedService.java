package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.IntegrityException;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Base class of the services that authenticate themselves at the security manager of their
 * registry. The session factory obtained by the authentication creates the sessions of the service
 * and verifies the sessions of its callers. A service authenticates with the credentials of its
 * configuration (by default the local system agent); once it holds credentials that can be passed
 * on, it renews its authentication with them, e.g. at the global security manager.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractAuthenticatedService.CONF_AUTH_USER_NAME, defaultValue = "system",
				description = "The user name of the agent the service authenticates as."),
		@Property(name = AbstractAuthenticatedService.CONF_AUTH_ORG_POS_ID, type = Property.Type.LONG, defaultValue = "-2",
				description = "The org position of the agent the service authenticates as."),
		@Property(name = AbstractAuthenticatedService.CONF_AUTH_PASSWORD, defaultValue = "",
				description = "The (encrypted) password of the agent the service authenticates as.") })
public abstract class AbstractAuthenticatedService extends AbstractADEPT2Service implements AuthenticatingService
{
	// The defaults authenticate as user "system" with org position -2 and an empty password.
	protected static final String	CONF_AUTH_USER_NAME		= "ServiceAuthUserName";
	protected static final String	CONF_AUTH_ORG_POS_ID	= "ServiceAuthOrgPosID";
	protected static final String	CONF_AUTH_PASSWORD		= "ServiceAuthPassword";

	/** The method passing credentials already obtained in form of a serialised client session factory. */
	private static final String		SERIALISED_FACTORY		= "SerialisedClientSessionFactory";

	// Null until the first successful authentication; volatile, so every thread sees a renewed
	// factory.
	private volatile SessionFactory sessionFactory;

	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected AbstractAuthenticatedService(Configuration configuration, Registry registry, Class<?> serviceInterface)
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
	protected AbstractAuthenticatedService(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices,
			Class<?> serviceInterface)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, serviceInterface);
	}

	/**
	 * Initialises the service and authenticates it if its registry already has a security manager.
	 */
	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		super.init(localUris, globalUris);
		// Without a security manager, init succeeds unauthenticated: sessionActive then skips the
		// integrity check and getSessionFactory throws.
		if (null != getSecurityManager())
		{
			try
			{
				authenticateService();
			}
			catch (AuthenticationException ae)
			{
				String msg = "The service '%s' could not authenticate at the security manager of its registry.";
				throw new AbortServiceException(String.format(msg, getClass().getName()), ae);
			}
		}
	}

	/**
	 * Renews the authentication of the service, so its session factory accepts the credentials signed by the global
	 * security manager.
	 */
	@Override
	public void globalSecurityManagerAvailable() throws AbortServiceException
	{
		try
		{
			// Because a factory now exists, a ClientSessionFactory is passed on as credentials
			// instead of the configured password.
			authenticateService();
		}
		catch (AuthenticationException ae)
		{
			String msg = "The service '%s' could not authenticate again after the global security manager became available.";
			throw new AbortServiceException(String.format(msg, getClass().getName()), ae);
		}
	}

	/**
	 * Authenticates the service at its security manager. If the current session factory of the service can be passed
	 * on, it is used as credentials; otherwise the agent of the configuration of the service authenticates with its
	 * password.
	 * 
	 * @throws AuthenticationException
	 *             if there is no security manager or it refuses the service
	 */
	protected void authenticateService() throws AuthenticationException
	{
		SecurityManager sm = getSecurityManager();
		if (null == sm)
			throw new AuthenticationException(String.format("There is no security manager to authenticate '%s'.", getClass().getName()), false);

		// Read once, so the type check and the serialisation use the same factory even if another
		// thread renews it meanwhile.
		SessionFactory current = this.sessionFactory;
		String name;
		long orgPositionID;
		String method;
		byte[] data;
		try
		{
			if (current instanceof ClientSessionFactory)
			{
				QualifiedAgent agent = ((ClientSessionFactory) current).getAuthenticatedAgent().getQualifiedAgent();
				name = agent.getAgentUserName();
				orgPositionID = agent.getOrgPositionID();
				// The serialised factory carries credentials already obtained, so the agent is
				// taken from it and not from the configuration.
				method = SERIALISED_FACTORY;
				data = StreamTools.toByteArray((ClientSessionFactory) current);
			}
			else
			{
				name = configuration.getString(CONF_AUTH_USER_NAME);
				orgPositionID = configuration.getLong(CONF_AUTH_ORG_POS_ID);
				method = "UTF-8_PASSWORD";
				// The stored password is parsed first and then sent as UTF-8 bytes.
				data = ConfigurationTools.parsePassword(configuration, CONF_AUTH_PASSWORD).getBytes(GlobalProperties.getUtf8Charset());
			}
			// Assigned only on success, so a failed renewal keeps the previous factory.
			this.sessionFactory = sm.authenticatePrivileged(name, orgPositionID, method, data, null);
		}
		catch (IOException ioe)
		{
			// Each failure becomes an AuthenticationException with the original cause kept.
			throw new AuthenticationException("The credentials of the service cannot be passed on.", ioe);
		}
		catch (GeneralSecurityException gse)
		{
			throw new AuthenticationException(String.format("The password of the service ('%s') cannot be parsed.", CONF_AUTH_PASSWORD), gse);
		}
		catch (IntegrityException ie)
		{
			throw new AuthenticationException("The credentials of the service cannot be created.", ie);
		}
		// Reached only after a successful authentication.
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("Service '%s' authenticated as '%s' (%d).", getClass().getName(), name, orgPositionID));
	}

	/**
	 * @return the security manager of the registry of the service or <code>null</code>
	 */
	protected SecurityManager getSecurityManager()
	{
		return (null != registry) ? registry.getSecurityManager() : null;
	}

	/**
	 * @return the registry the service gets the services it depends on from
	 */
	protected Registry getDependencyRegistry()
	{
		return registry;
	}

	/**
	 * @return the session factory of the service
	 * @throws InvalidServiceStateException
	 *             if the service is not authenticated yet
	 */
	protected SessionFactory getSessionFactory()
	{
		SessionFactory ret = this.sessionFactory;
		// Checked on every call, since the factory is absent until the service authenticates.
		if (null == ret)
			throw new InvalidServiceStateException(String.format("The service '%s' is not authenticated yet.", getClass().getName()));
		return ret;
	}

	/**
	 * @return a new top-level session of the service
	 */
	public SessionToken createSession()
	{
		// The session carries the published URIs if the service has any, otherwise the local ones.
		return getSessionFactory().getSessionToken(getURIs());
	}

	/**
	 * @param parentSession
	 *            the session of the caller
	 * @return a child session continuing the call chain of the caller
	 */
	public SessionToken createChildSession(SessionToken parentSession)
	{
		return getSessionFactory().getChildSession(parentSession, getURIs());
	}

	/**
	 * Additionally verifies the credentials of the session.
	 * 
	 * @throws ServiceAccessControlException
	 *             if there is no session or its credentials cannot be verified
	 */
	@Override
	public void sessionActive(SessionToken session)
	{
		// Counted first; checking the credentials needs the request to be registered.
		super.sessionActive(session);
		// Without a factory, sessions are accepted unchecked.
		if (null != this.sessionFactory)
		{
			try
			{
				this.sessionFactory.checkIntegrity(session);
			}
			catch (SecurityTokenIntegrityException stie)
			{
				// Undoes the count of the refused request, so awaitActiveSessions does not wait
				// for a request that never ran.
				super.sessionFinished(session);
				String msg = "The credentials of the session %s cannot be verified by the service '%s'.";
				throw new ServiceAccessControlException(String.format(msg, session, getClass().getName()), stie);
			}
		}
	}

	/**
	 * @param session
	 *            a session
	 * @return the verified agent of the top-level session
	 * @throws ServiceAccessControlException
	 *             if the credentials cannot be verified
	 */
	public QualifiedAgent getTopLevelAgent(SessionToken session)
	{
		return verified(session, f -> f.checkAndGetTopLevelAgent(session));
	}

	/**
	 * @param session
	 *            a session
	 * @return the verified agent of the session
	 * @throws ServiceAccessControlException
	 *             if the credentials cannot be verified
	 */
	public QualifiedAgent getAgent(SessionToken session)
	{
		return verified(session, f -> f.checkAndGetAgent(session));
	}

	/**
	 * @param session
	 *            a session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the agent of the session has at least one of the capabilities
	 * @throws ServiceAccessControlException
	 *             if the credentials cannot be verified
	 */
	public boolean sessionHasOneCapability(SessionToken session, String... capabilities)
	{
		// The boxed result of the check is unboxed here.
		return verified(session, f -> f.hasOneCapability(session, capabilities)).booleanValue();
	}

	/**
	 * @param session
	 *            a session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the agent of the session has all of the capabilities
	 * @throws ServiceAccessControlException
	 *             if the credentials cannot be verified
	 */
	public boolean sessionHasAllCapabilities(SessionToken session, String... capabilities)
	{
		return verified(session, f -> f.hasAllCapabilities(session, capabilities)).booleanValue();
	}

	/**
	 * @param session
	 *            a session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the agent of the top-level session has all of the capabilities
	 * @throws ServiceAccessControlException
	 *             if the credentials cannot be verified
	 */
	public boolean sessionHasAllTopLevelCapabilities(SessionToken session, String... capabilities)
	{
		return verified(session, f -> f.hasAllTopLevelCapabilities(session, capabilities)).booleanValue();
	}

	/**
	 * A check of the credentials of a session by the session factory of the service.
	 */
	private static interface SessionCheck<T>
	{
		T check(SessionFactory factory) throws SecurityTokenIntegrityException;
	}

	/**
	 * @return the result of the check with the session factory of the service
	 * @throws ServiceAccessControlException
	 *             if the credentials of the session cannot be verified
	 */
	private <T> T verified(SessionToken session, SessionCheck<T> check)
	{
		try
		{
			// An unauthenticated service throws InvalidServiceStateException from
			// getSessionFactory; it is not wrapped.
			return check.check(getSessionFactory());
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new ServiceAccessControlException(String.format("The credentials of the session %s cannot be verified.", session), stie);
		}
	}
}
