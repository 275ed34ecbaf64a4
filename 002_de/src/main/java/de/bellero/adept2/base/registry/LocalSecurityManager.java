package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.IntegrityException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The security manager of a registry. It signs the credentials of the services of the registry
 * and of the local system agent with the key of the local security managers, which is shared by
 * the registries of a cluster and known to the global security manager. Once the global security
 * manager is set, the credentials of the local system agent are passed on to it and signed by it,
 * and all other agents are authenticated by it. The session factories it hands out accept the
 * credentials signed by the local and by the global security manager.
 */
@ConfigurationDescription(properties = {
		@Property(name = LocalSecurityManager.CONF_KEY_MODULUS, defaultValue = "${arflow:confVar.LSMKeyModulus}",
				description = "The modulus of the RSA key of the local security managers (decimal)."),
		@Property(name = LocalSecurityManager.CONF_KEY_PUBLIC_EXPONENT, defaultValue = "${arflow:confVar.LSMKeyPublicExponent}",
				description = "The public exponent of the RSA key of the local security managers (decimal)."),
		@Property(name = LocalSecurityManager.CONF_KEY_PRIVATE_EXPONENT, defaultValue = "${arflow:confVar.LSMKeyPrivateExponent}",
				description = "The private exponent of the RSA key of the local security managers (decimal)."),
		@Property(name = LocalSecurityManager.CONF_SYSTEM_USER_NAME, defaultValue = "system",
				description = "The user name of the local system agent, which is authenticated by the local security manager itself."),
		@Property(name = LocalSecurityManager.CONF_SYSTEM_ORG_POSITION_ID, type = Property.Type.LONG, defaultValue = "-2",
				description = "The org position of the local system agent."),
		@Property(name = LocalSecurityManager.CONF_SYSTEM_PASSWORD, defaultValue = "",
				description = "The (encrypted) password of the local system agent.") })
public class LocalSecurityManager extends AbstractADEPT2Service implements SecurityManager
{
	protected static final String	CONF_KEY_MODULUS				= "LSMKeyModulus";
	protected static final String	CONF_KEY_PUBLIC_EXPONENT		= "LSMKeyPublicExponent";
	protected static final String	CONF_KEY_PRIVATE_EXPONENT		= "LSMKeyPrivateExponent";
	protected static final String	CONF_SYSTEM_USER_NAME			= "SystemUserName";
	protected static final String	CONF_SYSTEM_ORG_POSITION_ID		= "SystemOrgPositionID";
	protected static final String	CONF_SYSTEM_PASSWORD			= "SystemPassword";

	/** The readable name of the local system agent. */
	public static final String		LOCAL_SYSTEM					= "Local System";

	/** The method passing credentials in form of a serialised client session factory. */
	private static final String		SERIALISED_FACTORY				= "SerialisedClientSessionFactory";

	/** The capabilities of the local system agent and the services. */
	private static final Collection<String>	SYSTEM_CAPABILITIES	= Collections.unmodifiableList(Arrays.asList("LocalSystemRole", "SystemRole"));

	private final PrivateKey				privateKey;
	private final PublicKey					publicKey;
	private final String					systemUserName;
	private final long						systemOrgPositionID;
	private final String					systemPassword;

	private volatile GlobalSecurityManager	globalSecurityManager;
	private volatile PublicKey				globalPublicKey;

	/**
	 * @param configuration
	 *            the configuration of the security manager
	 * @param registry
	 *            the registry, <code>null</code> for the security manager of a root registry
	 * @throws ConfigurationException
	 *             if the key or the local system agent is not configured properly
	 */
	public LocalSecurityManager(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry, SecurityManager.class);

		try
		{
			BigInteger modulus = new BigInteger(configuration.getString(CONF_KEY_MODULUS).trim());
			BigInteger publicExponent = new BigInteger(configuration.getString(CONF_KEY_PUBLIC_EXPONENT).trim());
			BigInteger privateExponent = new BigInteger(configuration.getString(CONF_KEY_PRIVATE_EXPONENT).trim());
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			this.privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
			this.publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		}
		catch (NumberFormatException | NullPointerException e)
		{
			String msg = "The key of the local security manager is not configured properly. Set '%s', '%s' and '%s' to decimal numbers.";
			throw new ConfigurationException(String.format(msg, CONF_KEY_MODULUS, CONF_KEY_PUBLIC_EXPONENT, CONF_KEY_PRIVATE_EXPONENT), e);
		}
		catch (GeneralSecurityException gse)
		{
			throw new ConfigurationException("The key of the local security manager cannot be created.", gse);
		}

		this.systemUserName = configuration.getString(CONF_SYSTEM_USER_NAME);
		this.systemOrgPositionID = configuration.getLong(CONF_SYSTEM_ORG_POSITION_ID);
		try
		{
			this.systemPassword = ConfigurationTools.parsePassword(configuration, CONF_SYSTEM_PASSWORD);
		}
		catch (GeneralSecurityException gse)
		{
			throw new ConfigurationException(String.format("The password of the local system agent ('%s') cannot be parsed.", CONF_SYSTEM_PASSWORD), gse);
		}
	}

	/**
	 * Initialises the security manager; it can be used right afterwards.
	 */
	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		super.init(localUris, globalUris);
		signalStart();
	}

	/**
	 * Sets the global security manager that authenticates all agents but the local system agent.
	 * 
	 * @param session
	 *            the session of the registry
	 * @param gsm
	 *            the global security manager, <code>null</code> to detach it
	 */
	public void setGlobalSecurityManager(SessionToken session, GlobalSecurityManager gsm)
	{
		PublicKey key = null;
		if (null != gsm)
		{
			Pair<BigInteger, BigInteger> spec = gsm.getGlobalPublicKeySpec();
			try
			{
				key = SecurityTools.getRSAKeyFactoryInstance().generatePublic(new RSAPublicKeySpec(spec.getFirst(), spec.getSecond()));
			}
			catch (GeneralSecurityException gse)
			{
				throw new IllegalStateException("The public key of the global security manager cannot be created.", gse);
			}

			Pair<BigInteger, BigInteger> localSpec = gsm.getLocalPublicKeySpec();
			if (null != localSpec && !localSpec.getFirst().equals(((RSAPublicKey) publicKey).getModulus()) && logger.isLoggable(Level.WARNING))
			{
				logger.warning("The global security manager knows another key of the local security managers. It will not accept the credentials of this registry.");
			}
		}
		this.globalPublicKey = key;
		this.globalSecurityManager = gsm;
		if (logger.isLoggable(Level.INFO))
			logger.info(null != gsm ? "Global security manager set." : "Global security manager detached.");
	}

	/**
	 * Shuts the security manager down at the end of the shutdown of its registry.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	public void localShutdown(boolean emergency)
	{
		this.globalSecurityManager = null;
		this.globalPublicKey = null;
		super.shutdown(emergency);
	}

	/**
	 * Detaches the global security manager, which is shut down together with the services of the registry. The
	 * credentials of the services stay valid until {@link #localShutdown(boolean)}.
	 */
	@Override
	public void shutdown(boolean emergency)
	{
		// the key of the global security manager is kept to verify the credentials it has signed
		this.globalSecurityManager = null;
		if (logger.isLoggable(Level.INFO))
			logger.info("Global security manager detached.");
	}

	// ============================== services

	/**
	 * Authenticates a service. The local system agent is authenticated by this security manager: with its password or
	 * with credentials signed by this security manager. Once the global security manager is available, the credentials
	 * of the local system agent are passed on to it and signed by it; all other agents are authenticated by it.
	 */
	@Override
	public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String method, byte[] authenticationData,
			AFCallbackHandler callbackHandler) throws AuthenticationException, IntegrityException
	{
		if (SERIALISED_FACTORY.equals(method))
		{
			SignedSecurityToken token = readFactory(authenticationData).getSessionToken((URI[]) null).getSecurityToken();
			if (isLocal(token))
				return createServiceFactory(getLocalAgent(token));
		}
		else if ("UTF-8_PASSWORD".equals(method) && systemUserName.equals(agentName))
		{
			checkLocalSystem(orgPositionID, toPassword(authenticationData));
			return createServiceFactory(createLocalSystemAgent(null));
		}
		return wrap(getGlobalSecurityManager().authenticatePrivileged(agentName, orgPositionID, method, authenticationData, callbackHandler));
	}

	// ============================== agents

	@Override
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password) throws AuthenticationException, DataSourceException
	{
		return authenticate(agentName, orgPositionID, password, (String) null);
	}

	@Override
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
			throws AuthenticationException, DataSourceException
	{
		if (systemUserName.equals(agentName))
		{
			checkLocalSystem(orgPositionID, password);
			return createClientFactory(createLocalSystemAgent(userSessionID));
		}
		return getGlobalSecurityManager().authenticate(agentName, orgPositionID, password, userSessionID);
	}

	@Override
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException
	{
		if (systemUserName.equals(agentName) && "UTF-8_PASSWORD".equals(method))
		{
			checkLocalSystem(orgPositionID, toPassword(authenticationData));
			return createClientFactory(createLocalSystemAgent(null));
		}
		ClientSessionFactory local = renewLocalFactory(method, authenticationData);
		if (null != local)
			return local;
		return getGlobalSecurityManager().authenticate(agentName, orgPositionID, method, authenticationData, callbackHandler);
	}

	@Override
	public ClientSessionFactory[] authenticateCombined(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException
	{
		if (systemUserName.equals(agentName) && "UTF-8_PASSWORD".equals(method))
		{
			checkLocalSystem(systemOrgPositionID, toPassword(authenticationData));
			return new ClientSessionFactory[] { createClientFactory(createLocalSystemAgent(null)) };
		}
		ClientSessionFactory local = renewLocalFactory(method, authenticationData);
		if (null != local)
			return new ClientSessionFactory[] { local };
		return getGlobalSecurityManager().authenticateCombined(agentName, method, authenticationData, callbackHandler);
	}

	@Override
	public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException
	{
		ClientSessionFactory local = renewLocalFactory(method, authenticationData);
		if (null != local)
			return new ClientSessionFactory[] { local };
		return getGlobalSecurityManager().authenticateCombined(method, authenticationData, callbackHandler);
	}

	@Override
	public void logoff(SessionToken session) throws AuthenticationException
	{
		if (isLocal(session.getSecurityToken()))
		{
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("Local session %s logged off.", session));
			return;
		}
		getGlobalSecurityManager().logoff(session);
	}

	// ============================== helpers

	private void checkLocalSystem(long orgPositionID, String password) throws AuthenticationException
	{
		if (orgPositionID != systemOrgPositionID || !systemPassword.equals(null != password ? password : ""))
			throw new AuthenticationException(String.format("The local system agent '%s' could not be authenticated.", systemUserName), true);
	}

	private QualifiedAgent createLocalSystemAgent(String userSessionID)
	{
		return QualifiedAgent.create(systemOrgPositionID, systemUserName, systemOrgPositionID, systemUserName, userSessionID);
	}

	/**
	 * Creates the session factory of a service acting as the given local agent: signed by this security manager or,
	 * once available, by the global one.
	 */
	private SessionFactory createServiceFactory(QualifiedAgent agent) throws AuthenticationException, IntegrityException
	{
		LocalSessionFactory local = new LocalSessionFactory(signLocal(agent), new RichAgent(agent, LOCAL_SYSTEM, "", Locale.getDefault(), null), this);
		GlobalSecurityManager gsm = this.globalSecurityManager;
		if (null == gsm)
			return local;
		return wrap(gsm.authenticatePrivileged(agent.getAgentUserName(), agent.getOrgPositionID(), SERIALISED_FACTORY, toBytes(local), null));
	}

	/**
	 * Creates the client session factory of the given local agent: signed by this security manager or, once
	 * available, by the global one.
	 */
	private ClientSessionFactory createClientFactory(QualifiedAgent agent) throws AuthenticationException
	{
		LocalSessionFactory local = new LocalSessionFactory(signLocal(agent), new RichAgent(agent, LOCAL_SYSTEM, "", Locale.getDefault(), null), this);
		GlobalSecurityManager gsm = this.globalSecurityManager;
		if (null == gsm)
			return local;
		return gsm.authenticate(agent.getAgentUserName(), agent.getOrgPositionID(), SERIALISED_FACTORY, toBytes(local), null);
	}

	/**
	 * Renews a serialised client session factory of a local agent.
	 * 
	 * @return the renewed factory or <code>null</code> if the data is no factory signed by this security manager
	 */
	private ClientSessionFactory renewLocalFactory(String method, byte[] authenticationData) throws AuthenticationException
	{
		if (!SERIALISED_FACTORY.equals(method))
			return null;
		ClientSessionFactory old = readFactory(authenticationData);
		SignedSecurityToken token = old.getSessionToken((URI[]) null).getSecurityToken();
		if (!isLocal(token))
			return null;
		return createClientFactory(getLocalAgent(token));
	}

	/**
	 * Wraps a session factory created by the global security manager, so it also accepts the credentials signed by the
	 * local security managers.
	 */
	private SessionFactory wrap(SessionFactory global) throws AuthenticationException
	{
		SignedSecurityToken token = global.getSessionToken((URI[]) null).getSecurityToken();
		PublicKey globalKey = this.globalPublicKey;
		try
		{
			QualifiedAgent agent = token.getQualifiedAgent(null != globalKey ? globalKey : global.getPublicKey());
			return new LocalSessionFactory(token, new RichAgent(agent, agent.getAgentUserName(), "", Locale.getDefault(), null), this);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new AuthenticationException("The credentials created by the global security manager cannot be verified.", stie);
		}
	}

	private ClientSessionFactory readFactory(byte[] authenticationData) throws AuthenticationException
	{
		try
		{
			Object data = StreamTools.fromByteArray(authenticationData, StreamTools.PLATFORM_CLASSES);
			if (!(data instanceof ClientSessionFactory))
				throw new AuthenticationException("The data is no serialised client session factory.", false);
			return (ClientSessionFactory) data;
		}
		catch (IOException | ClassNotFoundException | RuntimeException e)
		{
			throw new AuthenticationException("The serialised client session factory cannot be read.", e);
		}
	}

	private QualifiedAgent getLocalAgent(SignedSecurityToken token) throws AuthenticationException
	{
		try
		{
			return token.getQualifiedAgent(publicKey);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new AuthenticationException("The credentials cannot be verified.", stie);
		}
	}

	private static byte[] toBytes(ClientSessionFactory factory) throws AuthenticationException
	{
		try
		{
			return StreamTools.toByteArray(factory);
		}
		catch (IOException ioe)
		{
			throw new AuthenticationException("The credentials cannot be passed to the global security manager.", ioe);
		}
	}

	private SignedSecurityToken signLocal(QualifiedAgent agent) throws AuthenticationException
	{
		try
		{
			return new SignedSecurityToken(agent, SYSTEM_CAPABILITIES, privateKey);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			throw new AuthenticationException("The credentials cannot be signed by the local security manager.", stie);
		}
	}

	private boolean isLocal(SignedSecurityToken token)
	{
		try
		{
			token.verify(publicKey);
			return true;
		}
		catch (SecurityTokenIntegrityException stie)
		{
			return false;
		}
	}

	private GlobalSecurityManager getGlobalSecurityManager() throws AuthenticationException
	{
		GlobalSecurityManager ret = this.globalSecurityManager;
		if (null == ret)
			throw new AuthenticationException("Only the local system agent can be authenticated since the global security manager is not available.", false);
		return ret;
	}

	private static String toPassword(byte[] authenticationData)
	{
		return (null != authenticationData) ? new String(authenticationData, GlobalProperties.getUtf8Charset()) : "";
	}

	/**
	 * The session factory handed out by a local security manager: it accepts the credentials signed by the local
	 * security managers and, once available, by the global security manager. It also is the client session factory
	 * of its agent, so its credentials can be passed on to renew them.
	 */
	private static final class LocalSessionFactory extends DefaultSessionFactory implements ClientSessionFactory
	{
		private static final long						serialVersionUID	= 1L;

		/** The client side: the agent and the session tokens of its clients. */
		private final DefaultClientSessionFactory		client;
		private transient final LocalSecurityManager	lsm;

		private LocalSessionFactory(SignedSecurityToken securityToken, RichAgent agent, LocalSecurityManager lsm)
		{
			super(securityToken, lsm.publicKey);
			this.client = new DefaultClientSessionFactory(agent.getQualifiedAgent(), securityToken);
			this.client.setAuthenticatedAgent(agent);
			this.lsm = lsm;
		}

		@Override
		protected PublicKey getVerifyingKey(SignedSecurityToken token) throws SecurityTokenIntegrityException
		{
			if (null == lsm || lsm.isLocal(token))
				return publicKey;
			PublicKey global = lsm.globalPublicKey;
			if (null == global)
				throw new SecurityTokenIntegrityException("The credentials are not signed by the local security manager and the global security manager is not available.");
			return global;
		}

		/**
		 * @return the key of the security manager that signed the credentials of this factory
		 */
		@Override
		public PublicKey getPublicKey()
		{
			try
			{
				return getVerifyingKey(securityToken);
			}
			catch (SecurityTokenIntegrityException stie)
			{
				return publicKey;
			}
		}

		@Override
		public RichAgent getAuthenticatedAgent()
		{
			return client.getAuthenticatedAgent();
		}

		@Override
		public void setClientURIs(URI[] clientURIs)
		{
			client.setClientURIs(clientURIs);
		}

		@Override
		public SessionToken getSessionToken()
		{
			return client.getSessionToken();
		}

		@Override
		public SessionToken getSessionToken(Map<String, String> additionalAttributes)
		{
			return client.getSessionToken(additionalAttributes);
		}
	}
}
