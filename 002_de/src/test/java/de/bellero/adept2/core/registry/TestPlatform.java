package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;

/**
 * Starts a platform for a test from the shipped configuration (<code>ADEPT2.properties</code> for a server,
 * <code>automaticclient/ADEPT2.properties</code> for an automatic client) with an overlay that
 * <ul>
 * <li>hands in a {@link TestLicenceManager} object as <code>LicenceManager.Implementation</code> (server),</li>
 * <li>puts the data, library and log directories (Derby database, runtime configurations) into the given
 * directory and</li>
 * <li>lets the communication services listen on free loopback ports (<code>nettyc.Port</code>,
 * <code>ServletService.Port</code>).</li>
 * </ul>
 * Further overlay entries (e.g. <code>"EventManager.Sources"</code> or an object as <code>"X.Implementation"</code>)
 * may be given; they lie over the shipped configuration. The platform authenticates the agent of the root
 * configuration (<code>ServiceAuth*</code>) at its client service as the consoles do. {@link #close()} terminates it.
 */
public final class TestPlatform implements AutoCloseable
{
	/** The root configuration of the automatic client (a class path resource). */
	public static final String				AUTOMATIC_CLIENT_CONFIGURATION	= "automaticclient/ADEPT2.properties";

	/**
	 * Runs once when the class is loaded, before any platform starts, so every Derby database of
	 * the test JVM logs to target/derby.log. A value already set, for example on the command line,
	 * is kept.
	 */
	static
	{
		// Derby writes its log to the working directory unless told otherwise
		if (null == System.getProperty("derby.stream.error.file"))
			System.setProperty("derby.stream.error.file", Path.of("target", "derby.log").toAbsolutePath().toString());
	}

	private final BelleRoPlatform			platform;
	private final Path						dataDir;
	/**
	 * Holds the ports as strings and every extra entry. restart copies it, and the port getters
	 * parse the ports back from it.
	 */
	private final Map<String, Object>		overlay;
	private final TestLicenceManager		licenceManager;
	private final AdministrationService		clientService;

	/**
	 * Owns the platform it starts. If fetching or authenticating the client service fails, the
	 * platform is terminated before the exception is rethrown, so no running platform is left
	 * behind.
	 */
	private TestPlatform(Path dataDir, String rootConfiguration, Map<String, Object> overlay, TestLicenceManager licenceManager)
			throws AbortServiceException
	{
		this.dataDir = dataDir;
		this.overlay = overlay;
		this.licenceManager = licenceManager;
		// This is outside the try because a platform that did not start has nothing to terminate.
		this.platform = new BelleRoPlatform(toConfiguration(overlay), propertyProvider(dataDir, rootConfiguration));
		try
		{
			// A client service of another type makes this cast throw ClassCastException, which the
			// catch below also handles.
			this.clientService = (AdministrationService) platform.getClientService();
			authenticate(clientService, platform.getRootConfiguration());
		}
		catch (AbortServiceException | RuntimeException e)
		{
			platform.terminate();
			throw e;
		}
	}

	/**
	 * Starts a server platform behind the licence check.
	 * 
	 * @param dataDir
	 *            the data directory of the platform (created if missing); one per test class
	 * @return the started platform
	 * @throws AbortServiceException
	 *             if the platform does not start
	 */
	public static TestPlatform startServer(Path dataDir) throws AbortServiceException
	{
		return startServer(dataDir, null);
	}

	/**
	 * Starts a server platform behind the licence check with further overlay entries.
	 * 
	 * @param dataDir
	 *            the data directory of the platform (created if missing); one per test class
	 * @param moreOverlay
	 *            entries lying over the shipped configuration, may be <code>null</code>
	 * @return the started platform
	 * @throws AbortServiceException
	 *             if the platform does not start
	 */
	public static TestPlatform startServer(Path dataDir, Map<String, ?> moreOverlay) throws AbortServiceException
	{
		TestLicenceManager lm = new TestLicenceManager();
		Map<String, Object> overlay = new LinkedHashMap<String, Object>();
		overlay.put("LicenceManager.Implementation", lm);
		// Ports must go in as strings, because getNettyPort and getHttpPort cast the overlay value
		// to String.
		overlay.put("nettyc.Port", Integer.toString(freePort()));
		overlay.put("ServletService.Port", Integer.toString(freePort()));
		// These entries are added last, so they win over the licence manager and the ports above.
		// A port given here must also be a String.
		if (null != moreOverlay)
			overlay.putAll(moreOverlay);
		// No root configuration is named for a server; the class comment gives the shipped
		// ADEPT2.properties for it.
		return new TestPlatform(dataDir, null, overlay, lm);
	}

	/**
	 * Starts an automatic client platform that uses the services the given server publishes at its global registry.
	 * 
	 * @param dataDir
	 *            the data directory of the client (not the server's)
	 * @param server
	 *            the running server
	 * @param moreOverlay
	 *            entries lying over the shipped client configuration, may be <code>null</code>
	 * @return the started client platform
	 * @throws AbortServiceException
	 *             if the platform does not start
	 */
	public static TestPlatform startAutomaticClient(Path dataDir, TestPlatform server, Map<String, ?> moreOverlay) throws AbortServiceException
	{
		Map<String, Object> overlay = new LinkedHashMap<String, Object>();
		overlay.put("GlobalRegistry.ServiceURI", server.getGlobalRegistryUri().toString());
		if (null != moreOverlay)
			overlay.putAll(moreOverlay);
		// A null licence manager is how restart tells an automatic client from a server.
		return new TestPlatform(dataDir, AUTOMATIC_CLIENT_CONFIGURATION, overlay, null);
	}

	/**
	 * Starts a fresh platform with the configuration, the data directory and the licence manager of this one (as the
	 * console's <code>reboot</code>). This platform should have been closed.
	 * 
	 * @return the new platform
	 * @throws AbortServiceException
	 *             if the platform does not start
	 */
	public TestPlatform restart() throws AbortServiceException
	{
		// The copy keeps the same ports, so this platform must be closed first or its ports are
		// still in use.
		Map<String, Object> o = new LinkedHashMap<String, Object>(overlay);
		TestLicenceManager lm = null;
		if (null != licenceManager)
		{
			// A fresh licence manager replaces the old one, which stays with the closed instance.
			lm = new TestLicenceManager();
			o.put("LicenceManager.Implementation", lm);
		}
		return new TestPlatform(dataDir, null == licenceManager ? AUTOMATIC_CLIENT_CONFIGURATION : null, o, lm);
	}

	/**
	 * Starts a platform from the shipped server configuration without the test's licence manager, i.e. with the
	 * shipped licence manager (ports and data directory as for {@link #startServer(Path)}).
	 * 
	 * @param dataDir
	 *            the data directory
	 * @return the platform, if the start passes (it should not)
	 * @throws AbortServiceException
	 *             the refusal
	 */
	public static BelleRoPlatform startShippedServer(Path dataDir) throws AbortServiceException
	{
		// Ports and data directory are set up as in startServer, but there is no licence manager
		// entry and no authentication. The caller owns the returned platform and must terminate it
		// if it starts.
		Map<String, Object> overlay = new LinkedHashMap<String, Object>();
		overlay.put("nettyc.Port", Integer.toString(freePort()));
		overlay.put("ServletService.Port", Integer.toString(freePort()));
		return new BelleRoPlatform(toConfiguration(overlay), propertyProvider(dataDir, null));
	}

	// ============================== access

	/**
	 * @return the platform
	 */
	public BelleRoPlatform getPlatform()
	{
		return platform;
	}

	/**
	 * @return the client service of the platform (the consoles' <code>AdministrationService</code>), authenticated as
	 *         the agent of the root configuration
	 */
	public AdministrationService getClientService()
	{
		return clientService;
	}

	/**
	 * @return a session of the authenticated agent
	 */
	public SessionToken getSession()
	{
		return clientService.getSessionToken();
	}

	/**
	 * Returns the default instance of a component type, as <code>getServiceOfType</code> of the registry.
	 * 
	 * @param typeName
	 *            the component type, e.g. <code>"ProcessManager"</code>
	 * @param type
	 *            the interface of the service
	 * @return the service (local, or a stub of a remote one)
	 * @throws ServiceNotKnownException
	 *             if the service is not available
	 */
	public <T extends ADEPT2Service> T getService(String typeName, Class<T> type) throws ServiceNotKnownException
	{
		// This requires the client service object to implement ServiceAccess as well; otherwise
		// the cast throws ClassCastException.
		return ((ServiceAccess) clientService).getServiceOfType(getSession(), typeName, type);
	}

	/**
	 * @return the root configuration (shipped file and overlay)
	 */
	public Configuration getRootConfiguration()
	{
		return platform.getRootConfiguration();
	}

	/**
	 * @return the data directory
	 */
	public Path getDataDir()
	{
		return dataDir;
	}

	/**
	 * @return the licence manager handed in, <code>null</code> for an automatic client
	 */
	public TestLicenceManager getLicenceManager()
	{
		return licenceManager;
	}

	/**
	 * @return the port of the <code>nettyc</code> communication service of a server
	 */
	public int getNettyPort()
	{
		// Works only for a server or an overlay that sets the port. An automatic client has no
		// such entry, so parseInt gets null and throws NumberFormatException.
		return Integer.parseInt((String) overlay.get("nettyc.Port"));
	}

	/**
	 * @return the port of the servlet service (REST and SOAP) of a server
	 */
	public int getHttpPort()
	{
		return Integer.parseInt((String) overlay.get("ServletService.Port"));
	}

	/**
	 * @return the URI of the global registry of a server
	 */
	public URI getGlobalRegistryUri()
	{
		return URI.create(String.format("nettyc://127.0.0.1:%d/GlobalRegistry/GlobalRegistry", getNettyPort()));
	}

	/**
	 * Terminates the platform (as the consoles' <code>shutdown</code>).
	 */
	@Override
	public void close()
	{
		platform.terminate();
	}

	// ============================== helpers

	/**
	 * @return a port that is free on the loopback interface
	 */
	public static int freePort()
	{
		// Port 0 lets the system pick any free port on the loopback address. The socket is closed
		// on return, so the platform can bind the port itself.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
		catch (IOException ioe)
		{
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Authenticates the agent of the root configuration at a client service, as the consoles do.
	 */
	static void authenticate(AdministrationService service, Configuration root) throws AbortServiceException
	{
		// If agents are already authenticated, this returns at once, so calling it again never
		// logs in twice.
		if (service.getAuthenticatedAgents().length > 0)
			return;
		try
		{
			// A missing or malformed ServiceAuthOrgPosID, a failed password parse or a refused
			// login all land in the catch and become an AbortServiceException.
			ClientSessionFactory csf = service.getAuthentication().authenticate(root.getString("ServiceAuthUserName"), root.getLong("ServiceAuthOrgPosID"),
					ConfigurationTools.parsePassword(root, "ServiceAuthPassword"));
			service.setAuthenticatedAgents(csf);
		}
		catch (Exception e)
		{
			throw new AbortServiceException("The agent of the root configuration could not be authenticated.", e);
		}
	}

	private static Configuration toConfiguration(Map<String, Object> overlay)
	{
		// keeps a single value with an escaped list delimiter ("a\\,b") as one value, as a properties file does
		BaseConfiguration ret = new BaseConfiguration();
		ret.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		// The LinkedHashMap order is kept. An object value such as the licence manager is stored
		// as it is, while an unescaped comma splits a string; for example, "DistributionHandling,
		// EscalationHandling" becomes two values.
		for (Map.Entry<String, Object> e : overlay.entrySet())
			ret.setProperty(e.getKey(), e.getValue());
		return ret;
	}

	private static ConfigurationPropertyProvider propertyProvider(Path dataDir, String rootConfiguration)
	{
		try
		{
			// Only the data directory is created. The lib and log paths below are handed out
			// without being created.
			Files.createDirectories(dataDir);
		}
		catch (IOException ioe)
		{
			throw new UncheckedIOException(ioe);
		}
		return name -> {
			switch (name)
			{
				case GlobalProperties.DATA_DIR:
					// The paths are absolute, so they do not depend on the working directory.
					return dataDir.toAbsolutePath().toString();
				case GlobalProperties.LIB_DIR:
					return dataDir.resolve("lib").toAbsolutePath().toString();
				case GlobalProperties.LOG_DIR:
					return dataDir.resolve("log").toAbsolutePath().toString();
				case UrlConfigurationManager.ROOT_CONFIGURATION_PROPERTY:
					// This is null for a server and AUTOMATIC_CLIENT_CONFIGURATION for an
					// automatic client.
					return rootConfiguration;
				default:
					// Every other property name gets null from this provider.
					return null;
			}
		};
	}
}
