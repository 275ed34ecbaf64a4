package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import static de.bellero.adept2.base.configuration.Property.Type.BOOLEAN;
import static de.bellero.adept2.base.configuration.Property.Type.INT;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * The default implementation of a servlet container using the servlet container Jetty.
 */
@ConfigurationDescription(
  properties = {
    @Property( name = JettyServletService.CONF_THREAD_COUNT, type = INT,
               defaultValue = "100",
               description = "The amount of concurrent web service requests the servlet container can handle."),
    @Property( name = JettyServletService.CONF_HOST,
               description = "This configuration entry is used to set the address of the server. It can be either a host name or an IP address "
                           + "and optionally have a subnet mask in CIDR notation. The host name just needs to be in the corresponding subnet, it need not be a name of the current machine. "
                           + "Bt the current machine has to have a network interface with the host name or IP address or one that is in the specified subnet. This will be checked "
                           + "when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. In this case you have to provide an external host name/IP address! "
                           + "If nothing is provided, the address of the default network interface of the current machine will be used."),
    @Property( name = JettyServletService.CONF_PORT, type = INT,
               defaultValue = "0",
               description = "This property is used to set the port where the socket should listen for incoming messages. "
                           + "The default port is '80'."),
    @Property( name = JettyServletService.CONF_EXTERNAL_HOST,
               description = "This configuration entry is used to set the external host name/IP address of the server. "
                           + "This will be used in exported URIs with which clients connect to the server. It can be a host name or an IP address. "
                           + "No validity will be checked so make sure that clients can connect to this address and their requests will be forwarded "
                           + "appropriately to the server. If nothing is provided, the host name/IP address determined from the network interfaces will be used."),
    @Property( name = JettyServletService.CONF_EXTERNAL_PORT, type = INT,
               defaultValue = "0",
               description = "This configuration entry is used to set the external port of the server. "
                           + "This will be used in exported URIs with which clients connect to the server, e. g. the port of a proxy which forwards to this server. "
                           + "No validity will be checked so make sure that clients can connect to this port and their requests will be forwarded "
                           + "appropriately to the server. If nothing is provided, the port of Jetty will be used directly."),
    @Property( name = JettyServletService.CONF_EXTERNAL_PROTOCOL,
               description = "This configuration entry is used to set the external protocol of the server. "
                           + "This will be used in exported URIs with which clients connect to the server, e. g. the protocol of a proxy which forwards to this server. "
                           + "No validity will be checked so make sure that clients can connect to this address and their requests will be forwarded "
                           + "appropriately to the server. If nothing is provided, the protocol of Jetty will be used directly."),
    @Property( name = JettyServletService.CS_SSL_KEYSTORE_PATH,
               defaultValue = "${arflow:arflow.datadir}",
               description = "This property is used to set the certificate path that is used for the SSL encryption of the servlet container."),
    @Property( name = JettyServletService.CS_SSL_KEYSTORE_FILE,
               defaultValue = "cert.jks",
               description = "This property is used to set the certificate file that is used for the SSL encryption of the servlet container."),
    @Property( name = JettyServletService.CS_SSL_KEYSTORE_PASS,
               defaultValue = "0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZx6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEqOOEacL8JOFXXV8IibJdeoS4elqiz5pOKwr2N04Z68BSYc27qTHsopzRA93beNuxEipZ2F/mB/bSe5ZFGQMYvxx6p57GyaE2o6hj/0j/GgUHJtKEWrYUu99lqxvax7Ym0LFnRjJzU8Z/cIQgh22pgYmSYweKKWAmKyrVrW4ypGwlin1ZSEGaB97cxCd5Q==",
               description = "This property is used to set the certificate password that is needed for the SSL encryption."),
    @Property( name = JettyServletService.CS_SSL_USAGE, type = BOOLEAN,
               defaultValue = "false",
               description = "This property is used to signal, whether SSL encryption should be used or not."),
    @Property( name = JettyServletService.CONF_LOG_HTTP_CHANNEL, type = BOOLEAN,
               defaultValue = "false",
               description = "Whether request and response handling should be logged. Different notifications logged with different levels. So configure your logger appropriately.\n"
                           + "Enabling this has significant impact on performance."),
  }
)
public class JettyServletService extends AbstractADEPT2Service implements ServletService {

  /**
   * Number of concurrent web service requests the servlet container can handle.
   */
  protected static final String CONF_THREAD_COUNT = "ThreadCount";


  /**
   * The host name/IP address used by Jetty to listen for requests. Can be a '*' or '0.0.0.0' to listen on all available
   * interfaces.
   */
  protected static final String CONF_HOST = "Host";


  /**
   * The port on which the socket listens to messages. A value of <tt>0</tt> indicates a random socket to be used.
   */
  protected static final String CONF_PORT = "Port";


  /**
   * External host name/IP address of the server. If not set, the host from {@link #CONF_HOST} will be used or the
   * default address of this machine.
   */
  protected static final String CONF_EXTERNAL_HOST = "ExternalHost";


  /**
   * External (global) port of the server (if different than the local port). If not set, the port of Jetty will be
   * used.
   */
  protected static final String CONF_EXTERNAL_PORT = "ExternalPort";


  /**
   * External (global) protocol of the server (if different than the local protocol). If not set, the protocol of Jetty
   * will be used.
   */
  protected static final String CONF_EXTERNAL_PROTOCOL = "ExternalProtocol";


  /** Configuration property for the path to the SSL key- and truststore. */
  protected static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";


  /**
   * Configuration property for the file name of the SSL key- and truststore. The file will be expected to be located in
   * {@value #CS_SSL_KEYSTORE_PATH}.
   */
  protected static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";


  /** Configuration property for the password of the SSL key- and truststore. */
  protected static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";


  /** Configuration property for the SSL usage mode. */
  protected static final String CS_SSL_USAGE = "UseSSL";


  /** Configuration property for logging the HTTP channel. */
  protected static final String CONF_LOG_HTTP_CHANNEL = "LogHTTPChannel";


  /**
   * Maximum number of threads of the servlet container as configured by {@link #CONF_THREAD_COUNT}.
   */
  protected final int THREAD_COUNT;


  /**
   * The network port the socket is listening to, overwritten with the actual port in {@link #start()}.
   */
  protected int PORT;


  /**
   * Contains the actually used server host address, i .e. the one from the configuration or the default one of the
   * machine; <code>null</code> to listen on all interfaces.
   */
  protected final String serverHost;


  /**
   * Contains the host address used in external URLs, i .e. the one from {@link #CONF_EXTERNAL_HOST}, the server host or
   * the default one of the machine.
   */
  protected final String extHost;


  /** Contains the port that (if set) should be used in URIs for external equipment. */
  protected final int extPortConf;


  /** Contains the protocol that (if set) should be used in URIs for external equipment. */
  protected final String extProtoConf;


  /** Provides SSL usage. If null, no SSL will be used. */
  protected final SslContextFactory sslContextFactory;


  // Whether an HttpChannelLogger bean is attached to the connector in init; doing so costs
  // performance.
  protected final boolean logHttpChannel;


  /**
   * Contains the URL under which this service can be reached, i.e. the complete endpoint URL without serlvet names.
   */
  protected URL jettyURL;


  /** The servlet container Jetty. */
  protected Server jetty;


  /** The collection of all servlet contexts. */
  protected HandlerCollection contexts;


  /** Maps a context/servlet pair to its handler for efficient accessibility. */
  protected final Map<Pair<String, String>, Handler> handlers;


  /** The connector used to connect to the network ports. */
  protected AbstractNetworkConnector connector;


  /** Sleeps for 100 milliseconds, ignoring interruption. */
  protected static final class Sleep implements Runnable {
    @Override
    public void run() {
      try {
        Thread.sleep( 100L );
      }
      catch( InterruptedException e ) {
      }
    }
  }


  /**
   * Creates a new Jetty servlet service. This services runs on Jetty.
   * 
   * @param cfg
   *          The configuration providing the settings for Jetty.
   * @param reg
   *          The registry.
   * @throws ConfigurationException
   *           When the host or the information for SSL is invalid.
   */
  public JettyServletService( Configuration cfg, Registry reg ) throws ConfigurationException {
    super( cfg, reg, ServletService.class );

    THREAD_COUNT = cfg.getInt( CONF_THREAD_COUNT );

    handlers = new HashMap<>();

    try {
      String msg = "Configuring Jetty ...";
      logger.info( msg );

      String hostConf = StringTools.trimToNull( cfg.getString( CONF_HOST ) );
      String extHostConf = StringTools.trimToNull( cfg.getString( CONF_EXTERNAL_HOST ) );
      PORT = cfg.getInt( CONF_PORT );

      if( null != hostConf ) {
        // Both wildcard spellings map to a null host, which makes the connector listen on all
        // interfaces. For that reason serverHost cannot be used as an external address in that
        // case.
        if( "0.0.0.0".equals( hostConf ) || "*".equals( hostConf ) ) {
          serverHost = null;
        }
        else {
          Pair<Inet4Address, Byte> pair = NetworkTools.resolveIp4Address( hostConf );
          if( NetworkTools.FULL_MASK <= pair.getSecond().byteValue() ) {
            InetAddress serverHostIp = pair.getFirst();
            if( !NetworkTools.isLocalAddress( serverHostIp ) ) {
              msg = "The host name/IP address '%s' specified in the configuration is not from the actual machine! Cancelling execution!";
              msg = String.format( msg, hostConf );
              throw new ConfigurationException( msg );
            }
            serverHost = hostConf;
          }
          else {
            InetAddress serverHostIp = NetworkTools.findInterface( pair.getFirst(), pair.getSecond().byteValue() );
            if( null == serverHostIp ) {
              msg = "No appropriate network interface found in the local machine for host name/IP address '%s' Cancelling execution!";
              msg = String.format( msg, hostConf );
              throw new ConfigurationException( msg );
            }

            // The listening host becomes the name of the matched interface, not the configured
            // subnet text.
            serverHost = serverHostIp.getHostName();
          }
        }
      }
      else {
        // With no host configured, the server listens only on the canonical name of the local
        // machine, not on all interfaces.
        serverHost = InetAddress.getLocalHost().getCanonicalHostName();
      }

      if( StringTools.hasValue( extHostConf ) ) {
        extHost = extHostConf;
      }
      else if( null != serverHost ) {
        extHost = serverHost;
      }
      else {
        // When listening on all interfaces and no external host is configured, the canonical name
        // of the local machine is exported instead.
        extHost = InetAddress.getLocalHost().getCanonicalHostName();
      }

      extPortConf = cfg.getInt( CONF_EXTERNAL_PORT );
      extProtoConf = StringTools.trimToNull( cfg.getString( CONF_EXTERNAL_PROTOCOL ) );

      if( logger.isLoggable( Level.INFO ) ) {
        StringBuilder sb = new StringBuilder( "Server configured to listen on '" );
        sb.append( serverHost ).append( "' using '" );
        if( null != extProtoConf ) {
          sb.append( extProtoConf ).append( "://" );
        }
        sb.append( extHost );
        // The port is shown only if one was configured; otherwise the Jetty port applies later.
        if( 0 < extPortConf ) {
          sb.append( ":" ).append( extPortConf );
        }
        sb.append( "' as external address." );
        logger.info( sb.toString() );
      }

      if( cfg.getBoolean( CS_SSL_USAGE ) ) {
        String sslCertFilePath = cfg.getString( CS_SSL_KEYSTORE_PATH );
        String sslCertFileName = cfg.getString( CS_SSL_KEYSTORE_FILE );
        String sslKeystorePass = null;

        if( !StringTools.hasValue( sslCertFilePath ) ) {
          msg = String.format( "When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_PATH );
          throw new ConfigurationException( msg );
        }

        if( !StringTools.hasValue( sslCertFileName ) ) {
          msg = String.format( "When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_FILE );
          throw new ConfigurationException( msg );
        }

        // The path and the file name are joined with the platform separator. A path that already
        // ends with a separator gives a doubled one.
        String keyFile = sslCertFilePath.concat( File.separator ).concat( sslCertFileName );
        sslContextFactory = new SslContextFactory( keyFile );
        try {
          sslKeystorePass = ConfigurationTools.parsePassword( cfg, CS_SSL_KEYSTORE_PASS );
        }
        catch( GeneralSecurityException e ) {
          throw new ConfigurationException( "The password could not be parsed! Maybe it is not set.", e );
        }

        // An empty or missing password is not applied, which leaves the factory's own password
        // setting in place.
        if( StringTools.hasValue( sslKeystorePass ) ) {
          sslContextFactory.setKeyStorePassword( sslKeystorePass );
        }

      }
      else {
        sslContextFactory = null;
      }
    }
    catch( UnknownHostException e ) {
      throw new ConfigurationException( "Hostname could not be resolved! Cancelling execution!", e );
    }
    catch( SocketException se ) {
      throw new ConfigurationException( "Network interfaces could not be resolved! Cancelling execution!", se );
    }

    logHttpChannel = cfg.getBoolean( CONF_LOG_HTTP_CHANNEL );
  }


  @Override
  public void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException {
    super.init( localExportedUris, globalExportedUris );

    // Jetty logging is routed into this service's java.util.logging logger. This must happen
    // before the Server is created so that Jetty's own startup messages go there too.
    Log.setLog( new JavaUtilLog( logger.getName() ) );

    jetty = new Server();

    // Setup connector:
    ThreadPool pool = jetty.getThreadPool();
    // The thread limit is applied only if the pool supports sizing; otherwise THREAD_COUNT is
    // ignored.
    if( pool instanceof ThreadPool.SizedThreadPool ) {
      ((ThreadPool.SizedThreadPool)pool).setMaxThreads( THREAD_COUNT );
    }

    // A null factory gives a plain HTTP connector; a non-null one enables SSL.
    connector = new ServerConnector( jetty, sslContextFactory );
    connector.setPort( PORT );
    connector.setHost( serverHost );

    if( logHttpChannel ) {
      connector.addBean( new HttpChannelLogger( this ) );
    }

    jetty.addConnector( connector );

    // The context handler collection:
    contexts = new ContextHandlerCollection();

    jetty.setHandler( contexts );
  }


  @Override
  public void start() throws AbortServiceException {
    super.start();

    try {
      jetty.start();
    }
    catch( Exception e ) {
      // Jetty may have partly started, for example with threads already running, so it is stopped
      // before the start is reported as aborted.
      terminate( false );
      String msg = "Unable to start the Jetty HTTP-service on address '%s' on port %d. Aborting start.";
      throw new AbortServiceException( String.format( msg, serverHost, PORT ), e );
    }

    // Jetty fills in the real port only once the connector is bound. With a configured port of 0
    // the OS picks a free one, and this line replaces PORT with it. A result of -1 means the
    // connector is not open, so no usable URL could be built and start aborts.
    PORT = connector.getLocalPort();
    if( -1 == PORT ) {
      String msg = "Unable to retrieve a port number for the Jetty HTTP-service. Aborting start.";
      throw new AbortServiceException( msg );
    }

    try {
      URI uri = jetty.getURI();

      jettyURL = new URL( null != extProtoConf ? extProtoConf : uri.getScheme(), extHost, 0 < extPortConf ? extPortConf : uri.getPort(),
                          uri.getPath() );
    }
    catch( MalformedURLException mue ) {
      String msg = "Unable to create a URL for the Jetty servlet service. Aborting start.";
      throw new ConfigurationException( msg, mue );
    }

    if( logger.isLoggable( Level.INFO ) ) {
      logger.info( String.format( "Jetty running on '%s'.", jettyURL ) );
    }
  }


  @Override
  public void shutdown( boolean emergency ) {
    if( logger.isLoggable( Level.INFO ) ) {
      String msg;
      if( !emergency ) {
        msg = "Shutting down Jetty ...";
      }
      else {
        msg = "Emergency shut down of Jetty...";
      }

      logger.info( msg );
    }

    super.shutdown( emergency );

    terminate( emergency );

    if( logger.isLoggable( Level.INFO ) ) {
      logger.info( "done." );
    }
  }


  /**
   * Stops Jetty and waits for it to terminate. If stopping fails, Jetty is set to stop at JVM shutdown.
   * 
   * @param emergency
   *          Whether this is an emergency shutdown.
   */
  protected void terminate( boolean emergency ) {
    try {
      jetty.stop();
      // join waits until Jetty's threads have finished. If stopping fails, Jetty is instead asked
      // to stop when the JVM exits.
      jetty.join();
    }
    catch( Exception e ) {
      logger.log( Level.SEVERE, "Exception while stopping the servlet service.", e );
      jetty.setStopAtShutdown( true );
    }
    logger.info( "done." );
  }


  @Override
  public URL getBaseURL() {
    return jettyURL;
  }


  @Override
  public URL deployWebApp( String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs ) throws ServletDeploymentException {
    return deployWebApp( hierarchicalContext, null, servlet, null, contextAttrs, null );
  }


  @Override
  public URL deployWebApp( String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
                           Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping ) throws ServletDeploymentException {
    return deployWebApp( hierarchicalContext, baseClass, servlet, initParams, contextAttrs, urlMapping, false );
  }


  @Override
  public URL deployWebApp( String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
                           Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping, boolean asyncSupported )
                                     throws ServletDeploymentException {
    ArgChecks.notEmpty( hierarchicalContext, "hierarchicalContext" );
    ArgChecks.notNull( servlet, "servlet" );
    String servletName = servlet.getServletName();

    String termContext;
    String nonTermContext;
    if( hierarchicalContext.endsWith( "/" ) ) {
      termContext = hierarchicalContext;
      nonTermContext = hierarchicalContext.substring( 0, hierarchicalContext.length() - 1 );
    }
    else {
      termContext = hierarchicalContext + "/";
      nonTermContext = hierarchicalContext;
    }

    // Create the URL:
    URL ret;
    try {
      // A trailing slash is needed so that the context becomes a directory under the base URL.
      // Without it, servlet-relative URLs would resolve against the parent. Because termContext is
      // resolved as a relative URL, a leading "/" replaces the base URL's path instead of
      // appending to it.
      ret = new URL( jettyURL, termContext );
    }
    catch( MalformedURLException mue ) {
      String msg = "Cannot create a URL for the servlet '%s'. Maybe its context path '%s' is not allowed in an URL.";
      msg = String.format( msg, servletName, hierarchicalContext );
      throw new ServletDeploymentException( msg, mue );
    }

    // The servlet context:
    ServletContextHandler contextHandler = new ServletContextHandler();
    try {
      if( baseClass != null ) {
        String baseClassName = baseClass.getSimpleName() + ".class";
        URL virtualBase = baseClass.getResource( baseClassName );

        if( virtualBase != null ) {
          StringBuilder sb = new StringBuilder( virtualBase.toString() );
          // This strips the class file name from the resource URL, leaving the URL of its package
          // directory as the web app's base. Example: ".../pkg/Foo.class" becomes ".../pkg/".
          sb.delete( sb.length() - baseClassName.length(), sb.length() );
          virtualBase = new URL( sb.toString() );

          // The base path is checked before use: an unresolvable or missing path aborts deployment
          // through the IOException handler below.
          try( Resource base = Resource.newResource( virtualBase ) ) {
            if( base == null ) {
              String msg = "'%s' could not be resolved to a valid base path.";
              throw new IOException( String.format( msg, virtualBase ) );
            }

            if( !base.exists() ) {
              String msg = "'%s' does not exist.";
              throw new IOException( String.format( msg, virtualBase ) );
            }

            contextHandler.setBaseResource( base );
          }
        }
      }

      if( contextAttrs != null ) {
        for( Entry<String, Object> entry : contextAttrs.entrySet() ) {
          contextHandler.setAttribute( entry.getKey(), entry.getValue() );
        }
      }
    }
    catch( IOException ioe ) {
      throw new ServletDeploymentException( ioe );
    }

    // Jetty context paths must start with "/" and carry no trailing slash. Example: "app/x/"
    // becomes "/app/x".
    if( nonTermContext.startsWith( "/" ) ) {
      contextHandler.setContextPath( nonTermContext );
    }
    else {
      contextHandler.setContextPath( "/" + nonTermContext );
    }

    if( urlMapping == null ) {
      urlMapping = "/";
    }

    contextHandler.addEventListener( new DynamicServletListener( servlet, urlMapping ) );

    // Create the servlet holder:
    ServletHolder servletHolder = new ServletHolder( servlet );
    if( initParams != null ) {
      for( Entry<String, String> entry : initParams.entrySet() ) {
        servletHolder.setInitParameter( entry.getKey(), entry.getValue() );
      }
    }

    servletHolder.setName( servletName );
    // Async support is enabled only on request and is never explicitly disabled.
    if( asyncSupported ) {
      servletHolder.setAsyncSupported( asyncSupported );
    }

    // Bind the servlet holder to the context:
    contextHandler.addServlet( servletHolder, urlMapping );

    // A session handler is needed to be able to have session context in servlets
    contextHandler.setSessionHandler( new SessionHandler() );

    // Register the servlet context:
    synchronized( this ) {
      contexts.addHandler( contextHandler );
      try {
        contextHandler.start();
      }
      catch( Exception e ) {
        contexts.removeHandler( contextHandler );
        String msg = "An unspecified exception occurred when starting the context handler for the servlet '%s' (context '%s').";
        msg = String.format( msg, servletName, hierarchicalContext );
        throw new ServletDeploymentException( msg, e );
      }

      // The key is the context exactly as passed in. Undeploying therefore needs the same string,
      // including whether it ends with "/". Deploying the same pair again overwrites the map
      // entry, while the earlier handler stays in contexts.
      handlers.put( new Pair<>( hierarchicalContext, servletName ), contextHandler );
    }

    return ret;
  }


  @Override
  public void undeployWebApp( String hierarchicalContext, String servletName ) throws ServletDeploymentException {
    Pair<String, String> pair = new Pair<>( hierarchicalContext, servletName );
    Handler handler;
    synchronized( this ) {
      // The handler is removed from the map and from the collection under the lock. Stopping it
      // happens afterwards, outside the lock, so that a slow stop does not block other deploys.
      handler = handlers.remove( pair );
      if( handler == null ) {
        String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. Is all the data for the web application provided?";
        msg = String.format( msg, servletName, hierarchicalContext );
        throw new ServletDeploymentException( msg );
      }

      contexts.removeHandler( handler );
    }

    try {
      handler.stop();
    }
    catch( Exception e ) {
      String msg = "An unspecified exception occurred when stopping the context handler for the servlet '%s' (context '%s').";
      msg = String.format( msg, servletName, hierarchicalContext );
      throw new ServletDeploymentException( msg, e );
    }
  }
}
