/*
 * Configures and wires the core of a Netty based remote invocation service. The constructor reads
 * every setting into fields (listening address, external and logical host, SSL keystore, thread
 * pool sizes, host mapping, proxy annotation caches) and rejects bad host or SSL settings with
 * ConfigurationException. init authenticates, lets a subclass-provided server fix the actual port,
 * then builds the identifier factory, the exports, the forwarding invocation target and both stub
 * factories, which share that factory and one global invocation sequence. Subclasses set the
 * server and install the stub and skeleton stacks through the protected setters; shutdown stops
 * both stacks, then the server.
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
import de.bellero.adept2.base.communication.netty.Server;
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
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This class provides common functionality for setting up the core of the netty based communication service.
 */
@ConfigurationDescription(properties = {
@Property(name = AbstractNettyCommunicationService.CS_HOST, 											type = Property.Type.STRING,  description = "This configuration entry is used to set the address of the server. It can be either a host name or an IP address and"
																														+ " optionally have a subnet mask in CIDR notation. The host name just needs to be in the corresponding subnet, it need not be a name "
																														+ "of the current machine. Bt the current machine has to have a network interface with the host name or IP address or one that is in the"
																														+ " specified subnet. This will be checked when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. In this"
																														+ " case you have to provide an external host name/IP address! If nothing is provided, the address of the default network interface of the"
																														+ " current machine will be used."),
@Property(name = AbstractNettyCommunicationService.CS_PORT, 												type = Property.Type.INT, 	  defaultValue = "50001", 	description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '50001'."),
@Property(name = AbstractNettyCommunicationService.CS_EXTERNAL_HOST, 								type = Property.Type.STRING,  description = "This configuration entry is used to set the external host name/IP address of the server. This will be used in exported URIs with which clients"
																														+ " connect to the server. It can be a host name or an IP address. No validity will be checked so make sure that clients can connect to this"
																														+ " address and their requests will be forwarded appropriately to the server. If nothing is provided, the host name/IP address determined from"
																														+ " the network interfaces will be used."),
@Property(name = AbstractNettyCommunicationService.CS_LOGICAL_HOST,                         defaultNull = true,           description = "This configuration entry is used to set the logical host name/IP address of the server. This identifies the server via name and"
                                                                                            + " will be used in exported URIs with which clients connect to the server. It separates the identification from the network routing."
                                                                                            + " If this is not set, the configured external host, the host or the determined host will be used (in this priority). If this contains"
                                                                                            + " no port (in host notation), the actual server port will be appended to identify the correct JVM process on the server. You can use an"
                                                                                            + " arbitrary name (and port) as long as this name conforms to a path element of URI syntax (and does only contain one ':' separating the"
                                                                                            + " name from the logical port). Make sure each node has a unique logical name (at least via the logical port)!"),
@Property(name = AbstractNettyCommunicationService.CS_NO_LOGICAL_HOST,                      type = Property.Type.BOOLEAN, defaultValue = "false",       description = "This configuration entry allows to disable the usage of a logical host. Setting this to true uses the old URIs using the host name for"
                                                                                            + " network routing and service identification. Use this for compatibility with old versions."),
@Property(name = AbstractNettyCommunicationService.CS_CLIENT_TIMEOUT, 							type = Property.Type.INT, 	  defaultValue = "60000", 	description = "The time in milliseconds [ms] the NettyClient waits for server responses. The default timeout is 60 seconds."),
@Property(name = AbstractNettyCommunicationService.CS_VERSION,                             type = Property.Type.STRING,  defaultValue = "2.0.0",     description = "This property is used to set the version of the applications. The communication will check, if the version matches, to prohibit"
																														+ " possible mismatches in the API."),
@Property(name = AbstractNettyCommunicationService.CS_SUPRESS_SERVER_STACK, 					type = Property.Type.BOOLEAN, defaultValue = "false", 	description = "This property determines whether to suppress the stacks from exceptions occurring on the server side. The stack elements from the client"
																														+ " will always be visible."),
@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PATH, 						type = Property.Type.STRING, defaultValue = "${arflow:arflow.datadir}", 					description = "This property is used to set the certificate path that is used for the SSL encryption of the communication. The default value is the"
																														+ " arflow.datadir."),
@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_FILE, 						type = Property.Type.STRING, defaultValue = "cert.jks", 								description = "This property is used to set the certificate file that is used for the SSL encryption of the communication."),
@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PASS, 						type = Property.Type.STRING, defaultValue = "0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZ"
                                                                                            + "x6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEqOOEacL8JOFXXV8IibJdeoS4elqiz5pOKwr2N04Z68BSYc27qTHsopzRA93"
                                                                                            + "beNuxEipZ2F/mB/bSe5ZFGQMYvxx6p57GyaE2o6hj/0j/GgUHJtKEWrYUu99lqxvax7Ym0LFnRjJzU8Z/cIQgh22pgYmSYweKKWAmKyrVrW4ypGwlin1ZSEG"
                                                                                            + "aB97cxCd5Q==",                                                   description = "This property is used to set the certificate password that is needed for the SSL encryption."),
@Property(name = AbstractNettyCommunicationService.CS_SSL_USAGE, 									type = Property.Type.BOOLEAN, defaultValue = "false", 	description = "This property is used to signal, whether SSL encryption should be used or not."),
@Property(name = AbstractNettyCommunicationService.CS_USE_XSTREAM, 								type = Property.Type.BOOLEAN, defaultValue = "false", 	description = "This property is used to signal, whether XStream should be used for serialisation or not."),
@Property(name = AbstractNettyCommunicationService.CS_XSTREAM_ALLOWED_WILDCARD_TYPES,               defaultNull = true,           description = "The list of types that are allowed to be transferred by XStream. The list elements have to be wildcards on the package/class names."),
@Property(name = AbstractNettyCommunicationService.CS_CLIENT, 												    isRequired = true, type = Property.Type.BOOLEAN, description = "This property is used to signal, whether this service is used on client or on server side."),
@Property(name = AbstractNettyCommunicationService.CS_HOST_MAPPING,                         type = Property.Type.STRING, defaultValue = "", defaultNull = true, description = "The mapping of host names/IP addresses used by the server and the corresponding host names/IP addresses which to use instead."
                                                                                            + " This allows for instance to map the URIs provided by the server to a local URI using SSH port forwarding."
                                                                                            + " The mapping is a list of string pairs whereas each pair is separated by '=', that is, [serverIP] = [actualIP]. The host names/IP addresses"
                                                                                            + " may have an appended port. If either side has a port, the other side also has to have a port, e. g. bellero-server.domain.local:47999"
                                                                                            + " = localhost:4711. The left side is the name that will be used for the server, that is, the server has to have this name. Use"
                                                                                            + " " + AbstractNettyCommunicationService.CS_EXTERNAL_HOST + " to set a virtual name for the corresponding host."),
@Property(name = AbstractNettyCommunicationService.CS_SERVER_ACCEPTOR_POOL_SIZE,                    type = Property.Type.INT, defaultValue = "0",   description = "The amount of threads used for accepting requests on server side. These forward to the processing threads. The default &quot;0&quot; means to use one thread more than the available processors. At least 2 threads will be used."),
@Property(name = AbstractNettyCommunicationService.CS_SERVER_PROCESSOR_POOL_SIZE,                   type = Property.Type.INT, defaultValue = "40",  description = "The amount of threads used for processing and answering requests on server side. There will be at least 2 threads."),
@Property(name = AbstractNettyCommunicationService.CS_CLIENT_POOL_SIZE,                             type = Property.Type.INT, defaultValue = "0",   description = "The amount of threads used for sending requests on client side and forwarding the corresponding responses to the appropriate requesters. The default &quot;0&quot; means to use one thread more than the available processors. At least 2 threads will be used."),
@Property(name = AbstractNettyCommunicationService.CS_USE_UNSAFE,                                   type = Property.Type.BOOLEAN, defaultValue = "true",              description = "Whether to use unsafe operations, that are low-level operations bypassing some abstractions of the JVM."),
@Property(name = AbstractNettyCommunicationService.CS_PROXY_ANNOT_CACHE_SIZE,                       type = Property.Type.INT,     defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}",     description = "The size of the cache to provide whether a specific class has a proy annotation (ProxyAllow, ProxyCallback, ServerSideProxyAllow). Use 0 or a negative value to disable caching."),
@Property(name = AbstractNettyCommunicationService.CS_PROXY_LAZY_METHOD_VALID_TIME,                 type = Property.Type.LONG,    defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}",    description = "The time in milliseconds the return value of a lazy method will be reused. Use 0 or a negative value to disable caching for a lazy method."),
@Property(name = "Instances." + AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, documentationOnly = true, description = "This is a global configuration, two instances are expected: StubInterceptor and SkeletonInterceptor. Either one can be skipped. When "
                                                                                                + "declaring one or both of them, also add the corresponding Implementations."),
@Property(name = AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR + ".Implementation",               documentationOnly = true, description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor "
                                                                                                                                                                 + "or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all outgoing "
                                                                                                                                                                 + "communication."),
@Property(name = AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR + ".Implementation",           documentationOnly = true, description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor "
                                                                                                                                                                 + "or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all incoming "
                                                                                                                                                                 + "communication.")})
public abstract class AbstractNettyCommunicationService extends AbstractAuthenticatedService
                                                        implements CommunicationService<InvocationMessage, InvocationReplyMessage, InvocationMessage, InvocationReplyMessage> {

  /**
   * Plugin types for communication stack interception.
   */
  public static final String PLUGIN_TYPE_COMM_STACK_INTERCEPTOR        = "CommStackInterceptor";
  // Instance name under the CommStackInterceptor plugin type that setStubCommStack looks up to
  // intercept outgoing calls.
  public static final String PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR   = "StubInterceptor";
  // Instance name under the CommStackInterceptor plugin type that
  // createSkeletonCommStackInterceptor looks up to intercept incoming calls.
  public static final String PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR = "SkeletonInterceptor";

  /** The instance name of this service. */
  protected final String instanceName;

  /**
   * Factory for remote object identifiers to identify a communication participant with.
   */
  protected ADEPT2RemoteObjectIdentifierFactory      roiFactory;
  /**
   * The service export to bind the local object (service) and all remote proxies (stubs)
   * together by the internally generated unique ID.
   */
  protected ADEPT2ServiceExport                      serviceExport;
  /**
   * The creator for (generic) service stub objects on client-side.
   */
  private ADEPT2StubFactory<ADEPT2Service>           serviceStubFactory;

  /**
   * The callback export to associate callback objects with unique IDs.
   */
  private ADEPT2CallbackExport                       callbackExport;
  /**
   * The creator for (generic) callback stub objects on server-side.
   */
  private ADEPT2StubFactory<Object>                   callbackStubFactory;
  /**
   * Invocation target to invoke this communication service from stubs.
   */
  protected ForwardingInvocationTarget               invocationTarget;

  /**
   * Communication stack for client-side - used for method invocation from client to server.
   */
  private CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommunicationStack;
  /**
   * Communication stack for server-side - used for answering method invocation requests from clients.
   */
  private CommunicationStack<InvocationMessage, InvocationReplyMessage> skeletonCommunicationStack;

  /**
   * The server for this service.
   */
  protected Server server;

  // Taken from the simple form of the registry instance name; it is passed as the schema to the
  // remote object identifier factory in init and returned by getProtocolName.
  private final String                               SCHEMA_IDENTIFIER;

  /*
   * Setting names.
   */
  public static final String CS_HOST = "Host";
  public static final String CS_PORT = "Port";
  public static final String CS_EXTERNAL_HOST = "ExternalHost";
  // Value may carry a ':port' suffix; init splits it off into the logical port.
  public static final String CS_LOGICAL_HOST = "LogicalHost";
  // When true, logHost is set to null and init passes a logical port of -1 to the identifier
  // factory.
  public static final String CS_NO_LOGICAL_HOST = "NoLogicalHost";
  public static final String CS_CLIENT_TIMEOUT = "ClientTimeout";
  public static final String CS_VERSION = "Version";
  public static final String CS_SUPRESS_SERVER_STACK = "SuppressServerStack";
  public static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";
  public static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";
  // Read through ConfigurationTools.parsePassword, and only when UseSSL is true.
  public static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";
  public static final String CS_SSL_USAGE = "UseSSL";
  public static final String CS_USE_XSTREAM = "UseXStream";
  // Read into allowedWildcardTypes; this class only stores the list.
  protected static final String CS_XSTREAM_ALLOWED_WILDCARD_TYPES = "XStream.AllowedWildcardTypes";
  public static final String CS_CLIENT = "Client";
  public static final String CS_HOST_MAPPING = "HostMapping";
  public static final String CS_SERVER_ACCEPTOR_POOL_SIZE = "ServerAcceptorPoolSize";
  public static final String CS_SERVER_PROCESSOR_POOL_SIZE = "ServerProcessorPoolSize";
  public static final String CS_CLIENT_POOL_SIZE = "ClientPoolSize";
  public static final String CS_USE_UNSAFE = "UseUnsafe";
  public static final String CS_PROXY_ANNOT_CACHE_SIZE = "ProxyAnnotationCacheSize";
  // Read from the inherited configuration in init, not in the constructor, and handed to both stub
  // factories.
  public static final String CS_PROXY_LAZY_METHOD_VALID_TIME = "ProxyLazyMethodValidTime";

  /**
   * The server address to be used in bindings. All servers have to bind to this address. 
   */
  protected InetAddress serverHostIp = null;
  
  /**
   * The server address to be provided to the client.
   */
  protected final String host;
  /**
   * An alternative address for clients to use to contact this server. If this is different from host,
   * clients get this address instead of the setting of host.
   */
  protected String extHost;
  /**
   * A unique and logical name for this server. This is encoded in URIs to connect to this server
   * instead of the physical address (by default identical to extHost) in order to decouple server
   * identification and routing. This logical name then will be mapped to a physical address to
   * find the actual network address while keeping the identity of the server.
   * This is null if the usage of a logical host is disabled.
   */
  protected String logHost;
  /**
   * The port to use in bindings. The value in the configuration (property files) will be replaced
   * by the actual port of the server during initialisation. Always use the port provided by the server!
   */
  protected int port;
  
  /**
   * The timeout to be used for the client blocking-waiting for a reply from the server.
   */
  protected final int clientTimeout;
  /** The version number of the used API. */
  protected final String version;
  /** Whether to suppress the server side stacks. */
  protected final boolean suppressServerStack;
  /** The location where the SSL certificates are located at, its file name and the password for the certificate. */
  protected final Triple<String, String, String> ssl;

  /** Whether XStream is used as serializer. */
  protected final boolean useXStream;
  // The configured XStream wildcard list, as returned by ConfigurationTools.getList; this class
  // stores it but does not use it.
  protected final Collection<String> allowedWildcardTypes;

  /** Optional mapping of network addresses to use instead what is received from the server. */
  protected final Map<String, String> hostMapping;

  /** The size of the server acceptor pool size, that is, the number of threads accepting requests. */
  protected final int serverAcceptorSize;
  /** The size of the server processor pool size, that is, the number of threads processing requests. */
  protected final int serverProcessorSize;
  /** The number of threads sending requests on client side and forwarding the responses to the requesters. */
  protected final int clientPoolSize;
  
  /** The cache whether a specific class has (implements/extends/ancestor) a proxy annotation (ProxyAllow, ProxyCallBack). */
  protected final Map<Class<?>,Boolean> proxyAnnotCache;
  /** The cache whether a specific class has (implements/extends/ancestor) a proxy annotation (ServerSideProxyAllow). */
  protected final Map<Class<?>,Boolean> sspAnnotCache;

  /**
  * Configures the service.
  * 
  * @param confView the configuration view of this service.
  * @param registryWrapper registry wrapper
  * @throws ConfigurationException if parts of the configuration are wrong or the host name cannot be resolved.
  */
  public AbstractNettyCommunicationService(final Configuration confView, final Registry registryWrapper) throws ConfigurationException {
   // Registers this service under the CommunicationService interface; the inherited registry,
   // logger and configuration used below are available only after this call.
   super(confView, registryWrapper, CommunicationService.class);

   String msg = "Configure NettyCommunicationService...";
   logger.info(msg);

   // Kept from the wrapper passed in, while SCHEMA_IDENTIFIER below is derived through the
   // inherited registry.
   this.instanceName = registryWrapper.getInstanceName();
   // configure netty's usage of unsafe operations
   System.setProperty("io.netty.noUnsafe", Boolean.valueOf(!confView.getBoolean(CS_USE_UNSAFE)).toString());

   this.version = confView.getString(CS_VERSION);
   this.suppressServerStack = confView.getBoolean(CS_SUPRESS_SERVER_STACK);
   
   // Blank settings become null through trimToNull, so each later null check treats an empty
   // setting the same as a missing one.
   final String hostConf = StringTools.trimToNull(confView.getString(CS_HOST));
    final String extHostConf = StringTools.trimToNull(confView.getString(CS_EXTERNAL_HOST));
   final String logHostConf = StringTools.trimToNull(confView.getString(CS_LOGICAL_HOST));
   // Only a starting value: init replaces it with the port reported by server.init() when a server
   // has been set.
   this.port = confView.getInt(CS_PORT);
   this.clientTimeout = confView.getInt(CS_CLIENT_TIMEOUT);
   msg = String.format("Set client timeout to '%s'.", clientTimeout);
   logger.info(msg);

   // Uses the inherited registry field, which the super constructor has set up by this point.
   this.SCHEMA_IDENTIFIER = registry.getSimpleInstanceName(registry.getInstanceName());
   msg = String.format("Set SCHEMA_IDENTIFIER to '%s'.", SCHEMA_IDENTIFIER);
   logger.info(msg);
   
   // check and set configured host IP
   try {
     // Explicit host path: the value is parsed into an IPv4 address plus a mask length. Without a
     // host, the else branch uses InetAddress.getLocalHost().
     if (null != hostConf) {
       // parse
       final Pair<Inet4Address, Byte> pair = NetworkTools.resolveIp4Address(hostConf);
       
       // this is an address that must be on the local host
       if (NetworkTools.FULL_MASK <= pair.getSecond().byteValue()) {
         // A mask at least FULL_MASK denotes a single address, so it is bound directly and the
         // configured text is kept verbatim as the client-facing host.
         serverHostIp = pair.getFirst();
         host = hostConf;
       } else {
         // find interface containing this address as subnet
         serverHostIp = NetworkTools.findInterface(pair.getFirst(), pair.getSecond().byteValue());
         // A shorter mask, such as a '/24' suffix, names a subnet. A local interface inside it is
         // chosen and its host name becomes the client-facing host.
         host = serverHostIp.getHostName();
       }
       if (!NetworkTools.isLocalAddress(serverHostIp)) {
         // Exact string comparison, so only this literal takes the listen-on-all path; every other
         // non-local value ends in the exception below.
         if (!hostConf.equals("0.0.0.0")) {
          msg = "The configured host name/ip address '%s' is not valid for the actual machine.";
           msg = String.format(msg, hostConf);
          throw new ConfigurationException(msg);
        }
         // if we are using all network interfaces, we need to know our external address to not return 0.0.0.0 to a client
         if (null == extHostConf) {
           // Without an external host, extHost would fall back to the wildcard host, which clients
           // cannot connect to.
           msg = "When using host 0.0.0.0 to listen on all network interfaces you need to provide an external host name/IP address.";
           throw new ConfigurationException(msg);
         }
       }
     } else {
       // use the default network interface
       serverHostIp = InetAddress.getLocalHost();
       msg = "No host name/IP address was configured. Using default network interface '%s' instead.";
       msg = String.format(msg, serverHostIp);
       logger.info(msg);
       // The canonical name is used for clients in this case, while the configured-host branches
       // use either the text as given or getHostName of the found interface.
       host = serverHostIp.getCanonicalHostName();
     }

     // extHost priority: the configured ExternalHost, else the host chosen above. It is what the
     // identifier factory gets as the physical address in init.
     if (StringTools.hasValue(extHostConf))
       this.extHost = extHostConf;
     else 
       this.extHost = host;

     // logHost priority: LogicalHost, else extHost, which itself may already be the plain host;
     // NoLogicalHost=true forces null. Example: no LogicalHost and ExternalHost 'gw.example' gives
     // logHost 'gw.example'.
     if (!confView.getBoolean(CS_NO_LOGICAL_HOST)) {
       if (StringTools.hasValue(logHostConf)) // user did specify logical host
         logHost = logHostConf;
       else // user did not specify a logical host - use external one - maybe same as private, if it is not set
         logHost = extHost;
     } else // logical host disabled
       logHost = null;

     // The level check skips the String.format work when INFO is disabled.
     if (logger.isLoggable(Level.INFO)) {
       msg = "Server configured to listen on '%s' using '%s' as external address, identified as '%s'.";
       msg = String.format(msg, serverHostIp, extHost, logHost);
       logger.info(msg);
     }

   } catch (final UnknownHostException e) {
     // Covers both resolving the configured host and looking up the default local host.
     throw new ConfigurationException("Hostname couldn't be resolved! Cancelling execution!", e);
   } catch (final SocketException e) {
     // Raised while enumerating or matching local interfaces; the original SocketException is not
     // chained as the cause.
     throw new ConfigurationException("SocketException while trying to check whether the configured IP address is from the actual machine.");
   }
   
   /*
    * Read SSL settings, if necessary.
    */
   if (confView.getBoolean(CS_SSL_USAGE)) {
     String ret = confView.getString(CS_SSL_KEYSTORE_PATH);
     final String sslCertFilePath = ret;
     ret = confView.getString(CS_SSL_KEYSTORE_FILE);
     final String sslCertFileName = ret;
     String sslKeystorePass = null;

     // The path and file name must both have a value before the password is parsed, so a missing
     // file fails with its own message.
     if (!StringTools.hasValue(sslCertFilePath)) {
       msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
       throw new ConfigurationException(msg);
     }

     if (!StringTools.hasValue(sslCertFileName)) {
       msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
       throw new ConfigurationException(msg);
     }

     try {
       // A GeneralSecurityException from parsing is wrapped into a ConfigurationException, so
       // startup stops on an unusable password.
       sslKeystorePass = ConfigurationTools.parsePassword(confView, CS_SSL_KEYSTORE_PASS);
     } catch (final GeneralSecurityException e) {
       throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
     }
     
    // Order in the triple is path, file name, password, matching the ssl field's documentation.
    this.ssl = new Triple<>(sslCertFilePath, sslCertFileName, sslKeystorePass);
   } else
    this.ssl = null;

   this.useXStream = confView.getBoolean(CS_USE_XSTREAM);
   this.allowedWildcardTypes = ConfigurationTools.getList(confView, CS_XSTREAM_ALLOWED_WILDCARD_TYPES);

   // read host mapping, if any
   this.hostMapping = readHostMapping(confView);
   
   // Default pool size is one thread more than the available processors, e.g. 8 processors give 9.
   int amount = Runtime.getRuntime().availableProcessors() + 1;
   int tmp = confView.getInt(CS_SERVER_ACCEPTOR_POOL_SIZE);
   // Acceptor pool: 0 selects the processor-based default, 1 or any negative value is raised to 2,
   // and any value from 2 up is kept as configured.
   if (0 == tmp)
     tmp = amount;
   else if (1 == tmp || 0 > tmp)
     tmp = 2; // at least two
   this.serverAcceptorSize = tmp;
   
   tmp = confView.getInt(CS_SERVER_PROCESSOR_POOL_SIZE);
   // Processor pool has no automatic default: any value below 2, including 0, becomes 2. The
   // default setting is 40.
   if (2 > tmp)
     tmp = 2; // at least two
   this.serverProcessorSize = tmp;
   
   tmp = confView.getInt(CS_CLIENT_POOL_SIZE);
   // Client pool uses the same rule as the acceptor pool: 0 gives processors+1, 1 or negative
   // gives 2.
   if (0 == tmp)
     tmp = amount;
   else if (1 == tmp || 0 > tmp)
     tmp = 2; // at least two
   this.clientPoolSize = tmp;
   
   // setup cache for proxy annotations
   tmp = confView.getInt(CS_PROXY_ANNOT_CACHE_SIZE);
   // A positive size creates two separate caches of that size, one for proxy annotations and one
   // for server-side proxy annotations. Zero or negative leaves both null, and that null goes on
   // to InvocationStub and the stub factories.
   if (0 < tmp) {
     this.proxyAnnotCache = new Cache<>(tmp);
     this.sspAnnotCache = new Cache<>(tmp);
   } else {
     this.proxyAnnotCache = null;
     this.sspAnnotCache = null;
   }
  }

  @Override
  public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
    // The superclass init runs first, then authentication against the local security manager; this
    // must succeed before any communication objects are built.
    super.init(localExportedUris, globalExportedUris);
    try {
      authenticateService();
    } catch (final AuthenticationException ae) {
      String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
      // The exported local URIs go into the message to identify which service's configuration to
      // check.
      msg = String.format(msg, Arrays.toString(localExportedUris));
      throw new AbortServiceException(msg, ae);
    }

    // A subclass must assign server before init for the actual port to be known. If it is null,
    // the configured port stays in effect and is what the identifier factory gets.
    if (null != server)
     this.port = server.init();
    // Stays -1 when the logical host is disabled, so the identifier factory then gets a null
    // logical host and port -1.
    int logPort = -1;
    if (null != logHost) {
      // Split at the first ':'. Example: 'node-a:7001' gives logHost 'node-a' and logPort 7001,
      // while plain 'node-a' with server port 50001 gives logPort 50001. A non-numeric suffix
      // makes the Integer constructor throw NumberFormatException, which is not caught here.
      int sep = logHost.indexOf(':');
      if (0 <= sep) {
        logPort = new Integer(logHost.substring(sep + 1));
        // logHost is overwritten with the bare name, so after init the field no longer holds the
        // port part.
        logHost = logHost.substring(0, sep);
      } else
        logPort = port;
    }
    // The single identifier factory shared by both exports, the invocation target and the callback
    // stub factory, so all identifiers use the same schema, physical address and logical address.
    this.roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(this.SCHEMA_IDENTIFIER, this.extHost, this.port, logHost, logPort, registry, this);
    String infoMessage = String.format("Set communication port to '%s'.", this.port);
    logger.info(infoMessage);
    this.serviceExport = new DefaultADEPT2ServiceExport(this, this.roiFactory, this);
    this.callbackExport = new DefaultADEPT2CallbackExport(this.roiFactory, this);
    // This service is passed twice as collaborator. The server-side proxy annotation cache
    // (possibly null) and the node name and version also travel with each invocation stub.
    final InvocationStub invDelegate = new InvocationStub(this, this, registry.getUniqueNodeName(), version, sspAnnotCache);
    // Stubs call into this target, which delegates to invDelegate and uses the callback export and
    // identifier factory.
    this.invocationTarget = new ForwardingInvocationTarget(
        invDelegate, this.callbackExport, this.roiFactory);

    // a sequence is needed to generate unique identifiers
    final AtomicLong invCount = registry.getGlobalSequence("InvocationSequence");
    // Read from the inherited configuration; zero or negative disables reuse of lazy method
    // results, according to the property description.
    final long lazyTime = configuration.getLong(CS_PROXY_LAZY_METHOD_VALID_TIME);
    // Only the service stub factory gets the host mapping, so mapped addresses apply to service
    // stubs created on the client side.
    this.serviceStubFactory = new ServiceInvocationStubFactory(registry, this.invocationTarget, invCount, lazyTime, hostMapping, proxyAnnotCache, this);
    this.callbackStubFactory = new CallbackInvocationStubFactory(
      this.invocationTarget, invCount, lazyTime, proxyAnnotCache, roiFactory, this);
  }

  @Override
  public void start() throws AbortServiceException {
    // Adds nothing beyond the superclass start; all wiring is already done in the constructor and
    // init.
    super.start();
  }

  @Override
  public void shutdown(boolean emergency) {
    // Expects both stacks to have been installed by the protected setters; if either is still
    // null, the calls below fail with NullPointerException.
    super.shutdown(emergency);

    // The stacks are stopped before the server, in the order stub stack, skeleton stack, server.
    stubCommunicationStack.shutdown();
    skeletonCommunicationStack.shutdown();
    
    if (null != server)
      server.shutdown(emergency);
    // check whether the global event executor has become inactive
    try {
      // A zero timeout makes this a check rather than a wait, so shutdown never blocks here; a
      // still-active Netty global executor only produces a warning.
      if (!GlobalEventExecutor.INSTANCE.awaitInactivity(0, TimeUnit.SECONDS)) {
        String msg = "Awaiting the terminaton of the global event executor of server %s:%d failed. It might still be running.";
        msg = String.format(msg, serverHostIp, port);
        logger.warning(msg);
      }
    } catch (InterruptedException ie) {
      // The interrupt is logged and not rethrown, and the thread's interrupt flag is not restored
      // here.
      String msg = "Interrupted while waiting to shutdown gobal event executor of server %s:%d. It might not be terminated.";
      msg = String.format(msg, serverHostIp, port);
      logger.log(Level.WARNING, msg, ie);
    }
  }

  @Override
  public ADEPT2CallbackExport getADEPT2CallbackExport() {
    // Null until init has run, like the other exports, factories and target returned below.
    return this.callbackExport;
  }

  @Override
  public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory() {
    return this.callbackStubFactory;
  }

  @Override
  public ADEPT2ServiceExport getADEPT2ServiceExport() {
    return this.serviceExport;
  }

  @Override
  public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory() {
    return this.serviceStubFactory;
  }

  @Override
  public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory() {
    return this.roiFactory;
  }

  @Override
  public CommunicationStack<InvocationMessage, InvocationReplyMessage> getSkeletonCommunicationStack() {
    // Returns the stack exactly as given to setSkeletonCommStack, without any interceptor
    // wrapping.
    return skeletonCommunicationStack;
  }

  @Override
  public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack() {
    // May be the InterceptingCommStack wrapper built in setStubCommStack rather than the stack the
    // subclass passed in.
    return stubCommunicationStack;
  }

  @Override
  public InvocationTarget getInvocationTarget() {
    return this.invocationTarget;
  }

  @Override
  public InetAddress getListeningAddress() {
    return serverHostIp;
  }

  @Override
  public String getVersion() {
    return this.version;
  }

  public String getProtocolName() {
    // Same value as the schema given to the remote object identifier factory.
    return this.SCHEMA_IDENTIFIER;
  }

  /**
   * Builds the host mapping from given configuration.
   * 
   * @param conf the configuration
   * @return the unmodifiable host mapping, empty if none is configured
   */
  protected Map<String, String> readHostMapping(final Configuration conf) {
    Map<String, String> ret;
    // Each list entry has the form 'serverName = actualName'. Example: 'srv.local:47999 =
    // localhost:4711' maps key 'srv.local:47999' to 'localhost:4711'.
    final List<String> list = ConfigurationTools.getList(conf, CS_HOST_MAPPING);
    if (0 < list.size()) {
      ret = new HashMap<>(list.size());
      for (String mapping : list) {
        // Split at the first '=', so any later '=' stays part of the value; entries without '='
        // are skipped.
        final int sep = mapping.indexOf('=');
        if (0 <= sep) {
          // Both sides are trimmed and interned. If either side yields null, the entry is dropped
          // instead of storing a null key or value.
          final String key = StringTools.intern(StringTools.trimToNull(mapping.substring(0, sep)));
          final String value = StringTools.intern(StringTools.trimToNull(mapping.substring(sep + 1)));
          // For a duplicate key, the later list entry overwrites the earlier one.
          if (null != key && null != value)
            ret.put(key, value);
        }
      }
      // Wrapped read-only because the map is stored in a final field and shared with the service
      // stub factory.
      ret = Collections.unmodifiableMap(ret);
    } else {
      // An empty configuration gives the shared empty map, never null, so callers can look up keys
      // without a null check.
      ret = Collections.emptyMap();
    }
    return ret;
  }

  /**
   * Stub-side dispatching of method invocations. Forwards the calls via the stub communication stack.
   * 
   * @param stubCommStack the stack for the client to wrap requests
   */
  protected void setStubCommStack(final CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommStack) {
    // Rejects null before any plugin lookup, so a failed call leaves the previous stack untouched.
    ArgChecks.notNull(stubCommStack, "stubCommStack");

    CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = null;
    try {
      // Resolves the StubInterceptor instance of the CommStackInterceptor plugin type with a
      // freshly created session.
      interceptor = this.registry
          .getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR);
      // Only assigned on a successful lookup; when the plugin is unknown, the field keeps its
      // previous value.
      stubCommStackInterceptor = interceptor;
    } catch (final ServiceNotKnownException snke) {
      // A missing plugin is normal: it is logged at INFO and the raw stack is used.
      if (logger.isLoggable(Level.INFO)) {
        final String msg = "The stub communication stack interceptor cannot be retrieved. Not using a stub interceptor.";
        logger.log(Level.INFO, msg, snke);
      }
    }
    // With an interceptor, outgoing calls go through it before reaching the given stack; without
    // one, the stack is installed as is.
    if (null != interceptor)
      stubCommunicationStack = new InterceptingCommStack<>(interceptor, stubCommStack);
    else
      stubCommunicationStack = stubCommStack;

  }

  // Looks up the SkeletonInterceptor plugin the same way the stub lookup does. It records the
  // result in skeletonCommStackInterceptor and returns it, or null when the plugin is not known.
  // Unlike setStubCommStack, nothing is wrapped here.
  protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> createSkeletonCommStackInterceptor() {
    CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> ret = null;
    try {
      // Each call performs a new registry lookup with a new session.
      ret = this.registry
          .getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR);
    } catch (final ServiceNotKnownException snke) {
      if (logger.isLoggable(Level.INFO)) {
        final String msg = "The skeleton communication stack interceptor cannot be retrieved. Not using a skeleton interceptor.";
        logger.log(Level.INFO, msg, snke);
      }
    }
    // Assigned even when null, so a failed lookup clears any interceptor stored earlier.
    this.skeletonCommStackInterceptor = ret;
    return ret;
  }
  
  public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getSkeletonCommStackInterceptor() {
    // Null until createSkeletonCommStackInterceptor has found a plugin.
    return this.skeletonCommStackInterceptor;
  }
  
  public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getStubCommStackInterceptor() {
    // Null until setStubCommStack has found a plugin.
    return this.stubCommStackInterceptor;
  }
  
  /**
   * Skeleton-side handling of the communication stack defining the processing of requests (like rebuild and trigger service, parse paramaters, wrap etc.).
   * 
   * @param skelCommStack the stack for the server to unwrap requests
   */
  protected void setSkeletonCommStack(final CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack) {
    // Stores the stack exactly as given; any skeleton interceptor has to be applied by the caller
    // before passing it in.
    this.skeletonCommunicationStack = ArgChecks.notNull(skelCommStack, "skelCommStack");
    // server must already be set, since it is dereferenced here. The server gets the processor
    // pool size, at least 2 after the constructor's adjustment, alongside the stack.
    this.server.setSkeletonCommStack(this.serverProcessorSize, skelCommStack);
  }

  // Written by createSkeletonCommStackInterceptor and readable through
  // getSkeletonCommStackInterceptor.
  protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> skeletonCommStackInterceptor;
  // Written by setStubCommStack only on a successful lookup, and readable through
  // getStubCommStackInterceptor.
  protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> stubCommStackInterceptor;

}
