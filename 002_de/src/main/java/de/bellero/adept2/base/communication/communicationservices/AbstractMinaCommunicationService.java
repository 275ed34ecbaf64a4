/*
 * Reads and checks the network, SSL, host-mapping, pool and cache settings of a communication
 * service, then on init wires up the objects that export services and callbacks and create stubs
 * for remote ones. The constructor resolves the listening address and the external host, which
 * init later combines with the actual port into a remote object identifier factory. That factory
 * is shared by the service export, the callback export, the forwarding invocation target and both
 * stub factories, so all exported URIs use the same schema, host and port. init must run before
 * the getters return non-null exports or factories. Subclasses provide the communication stacks
 * through setStubCommStack and setSkeletonCommStack, and may provide a server.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2CallbackExport;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.defaultimplementation.ForwardingInvocationTarget;
import de.bellero.adept2.base.communication.defaultimplementation.InterceptingCommStack;
import de.bellero.adept2.base.communication.invocation.CallbackInvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationStub;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the configuration keys read below, with their types and defaults. The documentationOnly
 * entries describe global plugin settings that this class never reads itself; it only looks up the
 * interceptors they configure through the registry.
 */
@ConfigurationDescription(properties = {
	@Property(name = AbstractMinaCommunicationService.CS_HOST, type = Property.Type.STRING, description = "This configuration entry is used to set the address of the server. It can be either a host name or an IP address. But it has to be valid for the current machine. " + "Validity will be checked when starting. You can use 0.0.0.0 to listen on all available network interfaces. In this case you have to provide an external host name/IP address! " + "If nothing is provided, the default address of the actual machine will be used."),
	@Property(name = AbstractMinaCommunicationService.CS_PORT, type = Property.Type.INT, defaultValue = "50001", description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '50001'."),
	@Property(name = AbstractMinaCommunicationService.CS_EXTERNAL_HOST, type = Property.Type.STRING, description = "This configuration entry is used to set the external host name/IP address of the server. This will be used in exported URIs with which clients connect to the server. " + "It can be a host name or an IP address. No validity will be checked so make sure that clients can connect to this address and their requests will be forwarded appropriately to the server. " + "If nothing is provided, the host name/IP address determined from the network interfaces will be used."),
	@Property(name = AbstractMinaCommunicationService.CS_CLIENT_TIMEOUT, type = Property.Type.LONG, defaultValue = "60000", description = "The time in milliseconds [ms] the MinaClient waits for server responses. The default timeout is 60 seconds."),
	@Property(name = AbstractMinaCommunicationService.CS_VERSION, type = Property.Type.STRING, defaultValue = "Release2.0.0", description = "This property is used to set the version of the applications. The communication will check, if the version matches, to prohibit possible mismatches in the API."),
	@Property(name = AbstractMinaCommunicationService.CS_SUPRESS_SERVER_STACK, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This property determines whether to suppress the stacks from exceptions occurring on the server side. " + "The stack elements from the client will always be visible."),
	@Property(name = AbstractMinaCommunicationService.CS_SSL_KEYSTORE_PATH, type = Property.Type.STRING, defaultValue = "${arflow:arflow.datadir}", description = "This property is used to set the certificate path that is used for the ssl encryption of the communication. The default value is the arflow.datadir."),
	@Property(name = AbstractMinaCommunicationService.CS_SSL_KEYSTORE_FILE, type = Property.Type.STRING, defaultValue = "cert.jks", description = "This property is used to set the certificate file that is used for the ssl encryption of the communication."),
	@Property(name = AbstractMinaCommunicationService.CS_SSL_KEYSTORE_PASS, type = Property.Type.STRING, defaultValue = "0HoviMg4O3eeKW5kfsKQiS3h7yPV+voBdbYWwRrFUxI1+3ThQ+Xv5SoQzKshisKo4eHRgFfaTyYiKYse7AnjIS+/vvCSXu5xmxWBKGPaOaO2NhxdriUWjTQOq8IcpKG7L8io54BuHl6rarKo6OdWJmqEQkRJWnnH3CFOCMM6FivEcriK0yhgdj5eJJjv5J65Y01ZRVp78iHLsupsUF12pxMmeSurD8L/hF/wCc4NICQZEtor4v16BhoX7z2yn/7m/YuDUKwIAGyLGv38thmatb8Js2QBtUsHzU8K/iUCvo23gcLiJKpqFTOLwMfbFtE8azXsrrs6CQUVnW51twWm8W==", description = "This property is used to set the certificate password that is needed for the ssl encryption."),
	@Property(name = AbstractMinaCommunicationService.CS_SSL_USAGE, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This property is used to signal, whether ssl encryption should be used or not."),
	@Property(name = AbstractMinaCommunicationService.CS_CLIENT, type = Property.Type.BOOLEAN, isRequired = true, description = "This property is used to signal, whether this service is used on client or on server side."),
	@Property(name = AbstractMinaCommunicationService.CS_HOST_MAPPING, type = Property.Type.STRING, defaultValue = "", defaultNull = true, description = "The mapping of host names/IP addresses used by the server and the corresponding host names/IP addresses which to use instead. "
		+ "This allows for instance to map the URIs provided by the server to a local URI using SSH port forwarding. "
		+ "The mapping is a list of string pairs whereas each pair is separated by '=', that is, [serverIP] = [actualIP]. "
		+ "The host names/IP addresses may have an appended port. If either side has a port, the other side also has to have a port, e. g. app-server.example:47999 = localhost:4711. "
		+ "The left side is the name that will be used for the server, that is, the server has to have this name. "
		+ "Use " + AbstractMinaCommunicationService.CS_EXTERNAL_HOST + " to set a virtual name for the corresponding host."),
	@Property(name = AbstractMinaCommunicationService.CS_SERVER_POOL_SIZE, type = Property.Type.INT, defaultValue = "40", description = "The amount of threads used for processing and answering requests on server side."),
	@Property(name = AbstractMinaCommunicationService.CS_CLIENT_POOL_SIZE, type = Property.Type.INT, defaultValue = "10", description = "The amount of threads used for processing and answering requests on client side."),
	@Property(name = AbstractMinaCommunicationService.CS_PROXY_ANNOT_CACHE_SIZE, type = Property.Type.INT, defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}", description = "The size of the cache to provide whether a specific class has a proy annotation (ProxyAllow, ProxyCallback, ServerSideProxyAllow). " + "Use 0 or a negative value to disable caching."),
	@Property(name = AbstractMinaCommunicationService.CS_PROXY_LAZY_METHOD_VALID_TIME, type = Property.Type.LONG, defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}", description = "The time in milliseconds the return value of a lazy method will be reused. " + "Use 0 or a negative value to disable caching for a lazy method."),
	@Property(name = "Instances." + AbstractMinaCommunicationService.PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, documentationOnly = true, description = "This is a global configuration, two instances are expected: StubInterceptor and SkeletonInterceptor. Either one can be skipped. When declaring one or both of them, also add the corresponding Implementations."),
	@Property(name = AbstractMinaCommunicationService.PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR + ".Implementation", documentationOnly = true, description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all outgoing communication."),
	@Property(name = AbstractMinaCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR + ".Implementation", documentationOnly = true, description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all incoming communication.")
})
public abstract class AbstractMinaCommunicationService<I, O> extends AbstractAuthenticatedService implements CommunicationService<I, O, InvocationMessage, InvocationReplyMessage> {

	// These three names are passed to registry.getConfiguredPlugin as the plugin type and the
	// instance names when the stub and skeleton interceptors are looked up.
	public static final String PLUGIN_TYPE_COMM_STACK_INTERCEPTOR = "CommStackInterceptor";
	public static final String PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR = "StubInterceptor";
	public static final String PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR = "SkeletonInterceptor";

	/** The factory for the creation of remote object identifiers */
	protected ADEPT2RemoteObjectIdentifierFactory roiFactory;
	/** The export used for exporting the ADEPT2Service interface (or implementations thereof) */
	protected ADEPT2ServiceExport serviceExport;

	/** Creates stubs for the ADEPT2Service interface */
	private ADEPT2StubFactory<ADEPT2Service> serviceStubFactory;
	/** The export used for exporting arbitrary interfaces as callbacks */
	private ADEPT2CallbackExport callbackExport;
	/** Creates stubs for exported callbacks */
	private ADEPT2StubFactory<Object> callbackStubFactory;
	/** Target for client requests */
	protected ForwardingInvocationTarget invocationTarget;
	/** The stub communication stack used for communication with the skeleton on the server side */
	private CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommunicationStack;
	/** The skeleton communication stack used to communicate with the stub from client side */
	private CommunicationStack<I, O> skeletonCommunicationStack;

	// Left null by this class. When it is non-null, init initialises it and takes over its port,
	// and shutdown stops it in normal or emergency mode.
	protected AbstractMinaServer<?, ?> server;

	/**
	 * The schema identifier used for exported URIs, taken from the simple instance name of this service.
	 */
	private final String SCHEMA_IDENTIFIER;

	/**
	 * The host name or IP address the server listens on.
	 */
	public static final String CS_HOST = "Host";
	/**
	 * The port where the socket should listen for incoming messages.
	 */
	public static final String CS_PORT = "Port";
	/**
	 * The external host name or IP address used in exported URIs.
	 */
	public static final String CS_EXTERNAL_HOST = "ExternalHost";
	/**
	 * The timeout in ms after which a server answer is not waited anymore.
	 */
	public static final String CS_CLIENT_TIMEOUT = "ClientTimeout";
	/**
	 * The version used for the communication between client and server.
	 */
	public static final String CS_VERSION = "Version";
	/**
	 * Whether to add the server side stack to the exception or not.
	 */
	public static final String CS_SUPRESS_SERVER_STACK = "SuppressServerStack";
	/**
	 * The path where the certificate resides at.
	 */
	public static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";
	/**
	 * The filename of the certificate.
	 */
	public static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";
	/**
	 * The password for the certificate.
	 */
	public static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";
	/**
	 * Whether to run the communication in SSL mode.
	 */
	public static final String CS_SSL_USAGE = "UseSSL";
	/**
	 * Whether this service instance serves as client or server.
	 */
	public static final String CS_CLIENT = "Client";
	/**
	 * Mapping of server host names/IP addresses to local addresses (for instance caused by SSH port forwarding).
	 */
	public static final String CS_HOST_MAPPING = "HostMapping";

	// Read into serverPoolSize in the constructor; this class only stores the value.
	public static final String CS_SERVER_POOL_SIZE = "ServerPoolSize";

	// Read into clientPoolSize in the constructor; this class only stores the value.
	public static final String CS_CLIENT_POOL_SIZE = "ClientPoolSize";

	// A value of zero or less leaves both annotation caches null, which turns caching off.
	public static final String CS_PROXY_ANNOT_CACHE_SIZE = "ProxyAnnotationCacheSize";

	// Unlike the other keys, this one is read in init rather than in the constructor, and the
	// value goes to both stub factories.
	public static final String CS_PROXY_LAZY_METHOD_VALID_TIME = "ProxyLazyMethodValidTime";

	// Either the address resolved from the configured host, or the local host when no host is
	// configured; getListeningAddress returns it.
	protected InetAddress serverHostIP = null;

	// The configured host text as given, or the canonical name of the local host when no host is
	// configured.
	protected final String host;

	// Defaults to host when no external host is configured. init passes it to the identifier
	// factory, so it is the host that clients see in exported URIs.
	protected String extHost;

	// Not final, because init replaces the configured value with the port the server reports. For
	// example, a configured 50001 is overwritten by whatever server.getPort() returns, and that
	// value goes into exported URIs.
	protected int port;

	// Timeout in milliseconds. This class only stores and logs it.
	protected final long clientTimeout;

	// Handed to every InvocationStub created in init and returned by getVersion.
	protected final String version;

	protected final boolean suppressServerStack;

	// When true, the constructor requires both the keystore path and the keystore file name to
	// have a value.
	protected final boolean useSSL;

	protected final String sslCertFilePath;

	protected final String sslCertFileName;

	// Result of ConfigurationTools.parsePassword, computed whether or not SSL is used.
	protected final String sslKeystorePass;

	/** Mapping of server host names/IP addresses to local addresses (for instance caused by SSH port forwarding). */
	protected final Map<String, String> hostMapping;

	protected final int serverPoolSize;

	protected final int clientPoolSize;

	// Null when caching is turned off. Otherwise it is shared by the service and callback stub
	// factories.
	protected final Map<Class<?>, Boolean> proxyAnnotCache;

	// Null when caching is turned off. Otherwise it is given only to the InvocationStub built in
	// init.
	protected final Map<Class<?>, Boolean> sspAnnotCache;

	// Set by createSkeletonCommStackInterceptor; null when the registry knows no skeleton
	// interceptor.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> skeletonCommStackInterceptor;

	// Set by setStubCommStack only when the registry lookup succeeds, so it stays null when no
	// stub interceptor is configured.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> stubCommStackInterceptor;

	/**
	 * Creates the communication service and reads its settings from the configuration.
	 * @param configuration
	 *        the configuration with all relevant parameters.
	 * @param registryWrapper
	 *        the registry of this service.
	 * @throws ConfigurationException
	 *         If the configuration is invalid.
	 */
	public AbstractMinaCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		// Registers this instance under the CommunicationService interface. The superclass also
		// supplies the registry, logger and configuration used below.
		super(configuration, registryWrapper, CommunicationService.class);

		String msg = "Configure MinaCommunicationService...";
		logger.info(msg);

		this.version = configuration.getString(CS_VERSION);
		this.suppressServerStack = configuration.getBoolean(CS_SUPRESS_SERVER_STACK);
		// Trimming to null makes a blank host or external host count as not configured, so the
		// null checks below cover both cases.
		String hostConf = StringTools.trimToNull(configuration.getString(CS_HOST));
		String extHostConf = StringTools.trimToNull(configuration.getString(CS_EXTERNAL_HOST));
		this.port = configuration.getInt(CS_PORT);
		this.clientTimeout = configuration.getLong(CS_CLIENT_TIMEOUT);
		msg = String.format("Set client timeout to '%s'.", this.clientTimeout);
		logger.info(msg);

		// The schema of every exported URI comes from the simple form of this instance's registry
		// name.
		SCHEMA_IDENTIFIER = this.registry.getSimpleInstanceName(this.registry.getInstanceName());
		msg = String.format("Set SCHEMA_IDENTIFIER to '%s'.", SCHEMA_IDENTIFIER);
		logger.info(msg);

		try {
			if(null != hostConf) {
				this.host = hostConf;

				this.serverHostIP = InetAddress.getByName(hostConf);

				if(!NetworkTools.isLocalAddress(this.serverHostIP)) {
					if(!hostConf.equals("0.0.0.0")) {
						msg = "The configured host name/ip address '%s' is not valid for the actual machine.";
						msg = String.format(msg, hostConf);
						throw new ConfigurationException(msg);
					}
					else { // using binding to 0.0.0.0 to listen on all interfaces => we need the external host
						if(null == extHostConf) {
							msg = "When using host 0.0.0.0 to listen on all network interfaces you need to provide an external host name/IP address.";
							throw new ConfigurationException(msg);
						}
					}
				}
			}
			else {
				// With no host configured, the service listens on the local host's address, and
				// host becomes that address's canonical name.
				serverHostIP = InetAddress.getLocalHost();
				msg = "No host name/IP address was configured. Using default network interface '%s' instead.";
				msg = String.format(msg, this.serverHostIP);
				logger.info(msg);
				this.host = this.serverHostIP.getCanonicalHostName();
			}

			// hasValue is checked here instead of a plain null check, although the earlier
			// trimming already maps blank values to null.
			if(StringTools.hasValue(extHostConf)) {
				this.extHost = extHostConf;
			}
			else { // no external address configured => use obtained value for external address
				this.extHost = this.host;
			}

			// The check skips the String.format call when INFO logging is disabled.
			if(logger.isLoggable(Level.INFO)) {
				msg = "Server configured to listen on '%s' using '%s' as external address.";
				msg = String.format(msg, this.serverHostIP, this.extHost);
				logger.info(msg);
			}
		}
		catch(UnknownHostException e) {
			throw new ConfigurationException("Hostname couldn't be resolved! Cancelling execution!", e);
		}
		catch(SocketException e) {
			throw new ConfigurationException("SocketException while trying to check whether the configured IP address is from the actual machine.");
		}

		this.useSSL = configuration.getBoolean(CS_SSL_USAGE);
		this.sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
		this.sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);
		// SSL needs both parts of the keystore location. Without SSL they are stored anyway, and
		// getCertificatePath still returns the path.
		if(useSSL) {
			if(!StringTools.hasValue(this.sslCertFilePath)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
				throw new ConfigurationException(msg);
			}
			if(!StringTools.hasValue(this.sslCertFileName)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
				throw new ConfigurationException(msg);
			}
		}
		// The password is parsed in every case, not only when useSSL is true, so a parse failure
		// stops construction even when SSL is off.
		try {
			this.sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
		}
		catch(GeneralSecurityException e) {
			throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
		}

		this.hostMapping = readHostMapping(configuration);

		this.serverPoolSize = configuration.getInt(CS_SERVER_POOL_SIZE);
		this.clientPoolSize = configuration.getInt(CS_CLIENT_POOL_SIZE);

		// For example, a size of 100 creates two caches of 100 entries each, while 0 or -5 leaves
		// both fields null.
		int cacheSize = configuration.getInt(CS_PROXY_ANNOT_CACHE_SIZE);
		if(0 < cacheSize) {
			proxyAnnotCache = new Cache<>(cacheSize);
			sspAnnotCache = new Cache<>(cacheSize);
		}
		else {
			proxyAnnotCache = null;
			sspAnnotCache = null;
		}
	}

	// The order matters: authentication comes first, then the server is initialised so that its
	// port is known, and only then are the identifier factory and everything built on it created.
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		try {
			// A failed authentication aborts the service. The message names the local exported
			// URIs so that the misconfigured service can be found.
			authenticateService();
		}
		catch(AuthenticationException ae) {
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
			msg = String.format(msg, Arrays.toString(localExportedUris));

			throw new AbortServiceException(msg, ae);
		}

		// The server must be initialised before the identifier factory is built, otherwise
		// exported URIs would carry the configured port instead of the one the server actually
		// uses.
		if(this.server != null) {
			this.server.init();
			this.port = this.server.getPort();
		}

		// Identifiers combine the schema, the external host and the current port. The second host
		// is null and the second port is -1.
		this.roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(this.SCHEMA_IDENTIFIER, this.extHost, this.port, null, -1, this.registry, this);

		String infoMessage = String.format("Set communication port to '%s'.", this.port);
		this.logger.info(infoMessage);

		// Both exports share the one identifier factory, so service and callback URIs use the same
		// schema, host and port.
		this.serviceExport = new DefaultADEPT2ServiceExport(this, this.roiFactory, this);
		this.callbackExport = new DefaultADEPT2CallbackExport(this.roiFactory, this);

		// The delegate identifies this node by the registry's unique node name and carries the
		// version, so that the remote side can compare versions.
		InvocationStub invDelegate = new InvocationStub(this, this, this.registry.getUniqueNodeName(), this.version, this.sspAnnotCache);
		// Client requests go through this target, which forwards them to the delegate using the
		// callback export and the identifier factory.
		this.invocationTarget = new ForwardingInvocationTarget(invDelegate, this.callbackExport, this.roiFactory);

		// Both stub factories share one registry-wide counter, so invocation numbers are taken
		// from a single sequence.
		AtomicLong invCount = this.registry.getGlobalSequence("InvocationSequence");
		long lazyTime = this.configuration.getLong(CS_PROXY_LAZY_METHOD_VALID_TIME);

		// Only the service stub factory gets the host mapping, which lets server addresses in
		// received URIs be replaced by local ones.
		this.serviceStubFactory = new ServiceInvocationStubFactory(this.registry, this.invocationTarget, invCount, lazyTime, this.hostMapping, this.proxyAnnotCache, this);
		this.callbackStubFactory = new CallbackInvocationStubFactory(this.invocationTarget, invCount, lazyTime, this.proxyAnnotCache, this.roiFactory, this);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
	}

	// Both communication stacks are shut down unconditionally, so both must have been set through
	// their setters before shutdown is called.
	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);

		this.stubCommunicationStack.shutdown();
		this.skeletonCommunicationStack.shutdown();

		if(this.server != null) {
			// The emergency flag picks the server's emergency shutdown instead of its normal
			// shutdown.
			if(!emergency)
				this.server.normalShutdown();
			else
				this.server.emergencyShutdown();
		}
	}

	// This getter and the other export and factory getters return null until init has run.
	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport() {
		return callbackExport;
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory() {
		return callbackStubFactory;
	}

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport() {
		return serviceExport;
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory() {
		return serviceStubFactory;
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory() {
		return roiFactory;
	}

	// Null until setSkeletonCommStack has been called.
	@Override
	public CommunicationStack<I, O> getSkeletonCommunicationStack() {
		return skeletonCommunicationStack;
	}

	// After setStubCommStack this is either the given stack or that stack wrapped in an
	// InterceptingCommStack.
	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack() {
		return stubCommunicationStack;
	}

	@Override
	public InvocationTarget getInvocationTarget() {
		return invocationTarget;
	}

	@Override
	public InetAddress getListeningAddress() {
		return this.serverHostIP;
	}

	@Override
	public String getVersion() {
		return version;
	}

	// Returns only the configured keystore directory; the file name is kept separately in
	// sslCertFileName.
	public String getCertificatePath() {
		return this.sslCertFilePath;
	}

	// Returns the schema identifier that is used in exported URIs.
	public String getProtocolName() {
		return SCHEMA_IDENTIFIER;
	}

	// Each entry is split at its first '=' into a trimmed key and value. For example,
	// "app-server.example:47999 = localhost:4711" maps "app-server.example:47999" to
	// "localhost:4711". Entries without '=' or with an empty side are skipped, and when keys
	// repeat, the later entry wins.
	protected Map<String, String> readHostMapping(Configuration conf) {
		Map<String, String> ret;

		List<String> list = ConfigurationTools.getList(conf, CS_HOST_MAPPING);
		if(0 < list.size()) {
			ret = new HashMap<>(list.size());
			for(String mapping : list) {
				int sep = mapping.indexOf('=');
				if(0 <= sep) {
					// Interning lets equal host strings share one instance.
					String key = StringTools.intern(StringTools.trimToNull(mapping.substring(0, sep)));
					String value = StringTools.intern(StringTools.trimToNull(mapping.substring(sep + 1)));
					if(null != key && null != value) {
						ret.put(key, value);
					}
				}
			}
			// The map is wrapped so that stub factories receiving it cannot change it.
			ret = Collections.unmodifiableMap(ret);
		}
		else {
			// An empty list yields the shared empty map rather than null, so callers never receive
			// null.
			ret = Collections.emptyMap();
		}
		return ret;
	}

	// Looks up the stub interceptor in the registry with a new session. When one is found, the
	// given stack is wrapped so that outgoing messages pass through the interceptor first.
	protected void setStubCommStack(CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommStack) {
		ArgChecks.notNull(stubCommStack, "stubCommStack");

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = null;
		try {
			interceptor = this.registry.getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR);
			this.stubCommStackInterceptor = interceptor;
		}
		catch(ServiceNotKnownException snke) { // no interceptor
			if(this.logger.isLoggable(Level.INFO)) {
				String msg = "The stub communication stack interceptor cannot be retrieved. Not using a stub interceptor.";
				this.logger.log(Level.INFO, msg, snke);
			}
		}

		if(null != interceptor) {
			this.stubCommunicationStack = new InterceptingCommStack<>(interceptor, stubCommStack);
		}
		else {
			this.stubCommunicationStack = stubCommStack;
		}
	}

	// Unlike setStubCommStack, this only looks up, stores and returns the interceptor, and does
	// not wrap any stack. The caller decides how to apply it and must expect null when no skeleton
	// interceptor is configured.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> createSkeletonCommStackInterceptor() {
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> ret = null;

		try {
			ret = this.registry.getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR);
		}
		catch(ServiceNotKnownException snke) { // no interceptor
			if(this.logger.isLoggable(Level.INFO)) {
				String msg = "The skeleton communication stack interceptor cannot be retrieved. Not using a skeleton interceptor.";
				this.logger.log(Level.INFO, msg, snke);
			}
		}
		this.skeletonCommStackInterceptor = ret;
		return ret;
	}

	// Null until createSkeletonCommStackInterceptor has found an interceptor.
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getSkeletonCommStackInterceptor() {
		return this.skeletonCommStackInterceptor;
	}

	// Null until setStubCommStack has found an interceptor.
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getStubCommStackInterceptor() {
		return this.stubCommStackInterceptor;
	}

	// Stores the stack as given, without any interceptor wrapping; ArgChecks.notNull rejects a
	// null stack before it is stored.
	protected void setSkeletonCommStack(CommunicationStack<I, O> skelCommStack) {
		this.skeletonCommunicationStack = ArgChecks.notNull(skelCommStack, "skelCommStack");
	}
}
