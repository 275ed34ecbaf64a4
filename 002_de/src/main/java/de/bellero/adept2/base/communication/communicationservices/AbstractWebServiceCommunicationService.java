package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.javadoc.JavadocService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Abstract base class of {@link CommunicationService} implementations that uses web service functionality provided
 * by the {@link ServletService}.
 * 
 */
@ConfigurationDescription(properties =
	@Property( name = AbstractWebServiceCommunicationService.CONF_ITERATOR_ALIVE_TIME_EXTENSION, type = Property.Type.LONG, defaultValue = "5000",
		description = "The time in milliseconds an iterator alive time is extended implicitly every time the iterator is accessed. This is "
			+ "also the initial alive time. When setting the alive time explicitly, this set time will apply (but it will no more be "
				+ "automatically extended)."))
public abstract class AbstractWebServiceCommunicationService extends AbstractAuthenticatedService implements
	CommunicationService<Object, Object, Object, Object>, ADEPT2RemoteObjectIdentifierFactory {

	/** Configuration property providing the prefix for servlet (web application) names. */
	protected final static String CONF_WEB_APP_NAME_PREFIX = "ServletNamePrefix";
	/** Configuration property providing the directory name in which the web service Java classes can be found. */
	protected static final String CONF_WS_DIRECTORY_NAME = "WSDirectoryName";
	/** Configuration property providing the base time to live for iterators created by this service in milliseconds. */
	protected static final String CONF_ITERATOR_ALIVE_TIME_EXTENSION = "IteratorAliveTimeExtension";

	/** The schema identifier (communication service identifier) of this communication service. */
	protected final String SCHEMA_IDENTIFIER;

	/**
	 * Name prefix of the web applications; a path segment equal to this marks where service type
	 * and instance start in a service URI.
	 */
	protected final String WEB_APP_NAME_PREFIX;
	/**
	 * Slash-separated directory of the web service classes; start() turns it into a dotted class
	 * name prefix.
	 */
	protected final String WS_DIRECTORY_NAME;
	/**
	 * Iterator alive time extension in milliseconds, read as a long, defaulting to 5000.
	 */
	protected final long ITERATOR_ALIVE_TIME_EXTENSION;

	/**
	 * Resolved once in start() from the servlet base URL host; stays null until then, so URI
	 * creation before start() fails.
	 */
	protected InetAddress serverHostIp;

	/**
	 * Created in start() by the subclass; null before start().
	 */
	protected ADEPT2ServiceExport serviceExport;

	/**
	 * Creates a new {@link AbstractWebServiceCommunicationService}.
	 * 
	 * @param config
	 *            the configuration
	 * @param reg
	 *            the registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public AbstractWebServiceCommunicationService( Configuration config, Registry reg ) throws ConfigurationException{
		// Declares the servlet and Javadoc services as required, since start() looks both up in
		// the registry.
		super(
			config,
			reg,
			new String [] { ServletService.class.getSimpleName(), JavadocService.class.getSimpleName() },
			new String[] {},
			CommunicationService.class );

		// The scheme of every URI this service creates and the only scheme checkServiceURI
		// accepts.
		SCHEMA_IDENTIFIER = registry.getSimpleInstanceName( registry.getInstanceName() );

		WEB_APP_NAME_PREFIX = config.getString( CONF_WEB_APP_NAME_PREFIX );
		WS_DIRECTORY_NAME = config.getString( CONF_WS_DIRECTORY_NAME );
		ITERATOR_ALIVE_TIME_EXTENSION = config.getLong( CONF_ITERATOR_ALIVE_TIME_EXTENSION );
	}

	@Override
	public void init( URI [] localExportedUris, URI [] globalExportedUris ) throws AbortServiceException{
		super.init( localExportedUris, globalExportedUris );

		try{
			// Authentication must happen in init so that start() can get a session token for the
			// registry lookups.
			authenticateService();
		}
		catch( AuthenticationException ae ){
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. "
				+ "Check the configuration of the service '%s'.";
			// The service URIs name the misconfigured instance in the message.
			msg = String.format( msg, Arrays.toString( getURIs() ) );
			throw new AbortServiceException( msg, ae );
		}
	}

	@Override
	public void start() throws AbortServiceException{
		super.start();

		// Session token for this service's URIs, used only for the registry lookups below.
		SessionToken sessionToken = getSessionFactory().getSessionToken( getURIs() );

		ServletService servletService = registry.getServiceOfType( sessionToken, ServletService.class.getSimpleName(), ServletService.class );

		URL baseUrl = servletService.getBaseURL();
		// Plain http is allowed but logged, because credentials would then travel unencrypted.
		if( !"https".equals( baseUrl.getProtocol() ) && logger.isLoggable( Level.WARNING ) ){
			String msg = "The servlet service for the web service communication service ('%s') is not using https but '%s'. "
				+ "User authentication data will be transmitted without encryption.";
			msg = String.format( msg, baseUrl, baseUrl.getProtocol() );
			logger.warning( msg );
		}

		// assert presence of JavadocService
		JavadocService javadocService = registry.getServiceOfType( sessionToken, JavadocService.class.getSimpleName(), JavadocService.class );

		// The host of the servlet base URL becomes the listening address reported by
		// getListeningAddress().
		String hostname = servletService.getBaseURL().getHost();
		try{
			serverHostIp = InetAddress.getByName( hostname );
		}
		catch( UnknownHostException uhe ){
			String msg = "Host name '%s' of base URL '%s' of servlet container cannot be resolved. Aborting start.";
			msg = String.format( msg, hostname, servletService.getBaseURL() );
			// An unresolvable host aborts start, since no remote object identifiers could be built
			// without an address.
			throw new ConfigurationException( msg, uhe );
		}

		// Turns a directory such as "a/b/ws" into the package prefix "a.b.ws".
		String wsClassPrefix = WS_DIRECTORY_NAME.replace( '/', '.' );

		// Done last, so the export is only created once all lookups and host resolution have
		// succeeded.
		serviceExport = createServiceExport( servletService, javadocService.getServletBaseUrl(), wsClassPrefix );
	}

	/**
	 * Creates the export for the service.
	 * 
	 * @param servletService
	 *            the servlet service to use for exporting the service
	 * @param javadocServiceBaseUrl
	 *            the base Javadoc URL
	 * @param wsClassPrefix
	 *            the prefix for the web service classes
	 * @return the export of the service.
	 * @throws AbortServiceException
	 *             in case of export problems
	 */
	protected abstract ADEPT2ServiceExport createServiceExport( ServletService servletService,
		URL javadocServiceBaseUrl, String wsClassPrefix )
		throws AbortServiceException;

	// end Start / Stop methods ******************************************************************************************

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport(){
		// Null until start() has run.
		return serviceExport;
	}

	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport(){
		// no callbacks possible for this communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory(){
		// Not needed because this implementation does not use stubs
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory(){
		// no callbacks possible for this communication service
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the communication stack on the server side of services.
	 * 
	 * @return the communication stack on the server side of services.
	 */
	@Override
	public CommunicationStack<Object, Object> getSkeletonCommunicationStack(){
		// not needed because of special server (servlet container) processing
		// distributes incoming calls to appropriate service and adds registry parameter (for service)
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the communication stack on the client side of services.
	 * 
	 * @return the communication stack on the client side of services.
	 */
	@Override
	public CommunicationStack<Object, Object> getStubCommunicationStack(){
		// no stub calls possible for this communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public InvocationTarget getInvocationTarget(){
		// no stub calls possible for this communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory(){
		// the communication service itself implements the object identifier factory
		return this;
	}

	@Override
	public InetAddress getListeningAddress(){
		// Null until start() has resolved the servlet host.
		return serverHostIp;
	}

	@Override
	public String getVersion(){
		// no communication based versions in the web service communication
		return "";
	}

	// start implementation of ADEPT2RemoteObjectIdentifierFactory **********************************************************

	@Override
	public URI createRemoteObjectIdentifier( String serviceType, String serviceInstance ){
		// currently no callbacks possible for the web service communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<URI, String> createRemoteObjectIds( String serviceType, String serviceInst ){
		// The numeric host address is used, so the URI does not depend on later name resolution.
		String hostAddress = serverHostIp.getHostAddress();
		String hierarchicalName = registry.getHierarchicalInstanceName( serviceType, serviceInst );

		URI uri;
		try{
			uri = new URI( SCHEMA_IDENTIFIER, hostAddress, hierarchicalName, null );
		}
		catch( URISyntaxException urise ){
			String msg = "Cannot create URI for service type '%s', service instance '%s' for host '%s' and "
				+ "communication service (schema) '%s'.";
			msg = String.format( msg, serviceType, serviceInst, hostAddress, SCHEMA_IDENTIFIER );
			throw new InternalServiceException( msg, urise );
		}

		// Returns both the URI and the plain hierarchical name, so callers need not parse the path
		// again.
		return new Pair<>( uri, hierarchicalName );
	}

	@Override
	public URI createCallbackIdentifier( Class<?> callbackInterface ){
		// currently no callbacks possible for the web service communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<URI, String> createCallbackIds( Class<?> callbackIface ){
		// currently no callbacks possible for the web service communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkServiceURI( URI serviceUri ){
		// A URI without a scheme gives null here and leads to a NullPointerException below.
		String scheme = serviceUri.getScheme();

		if( !scheme.equals( SCHEMA_IDENTIFIER ) ){
			String msg = "The serviceUri '%s' does not refer to the schema identifier '%s' of this web service "
				+ "communication service.";
			msg = String.format( msg, serviceUri, SCHEMA_IDENTIFIER );
			throw new IllegalArgumentException( msg );
		}
		// The scheme must match the schema identifier and also be http or https, so both checks
		// pass only if SCHEMA_IDENTIFIER is one of those two.
		scheme = serviceUri.getScheme();
		if( !scheme.equals( "http" ) && !scheme.equals( "https" ) ){
			String msg = "The serviceUri '%s' does not refer to a web service which needs http or https as "
				+ "schema.";
			msg = String.format( msg, serviceUri );
			throw new IllegalArgumentException( msg );
		}
	}

	@Override
	public Pair<String, Boolean> getServiceInstName( URI serviceUri ){
		Pair<String, String> pair = getServiceInstNames( serviceUri );
		// The boolean half of the pair is always null here.
		return new Pair<>( registry.getHierarchicalInstanceName( pair.getFirst(), pair.getSecond() ), null );
	}

	@Override
	public Pair<String, String> getServiceInstNames( URI serviceUri ){
		String servType = null;
		String servInst = null;

		String path = serviceUri.getPath();

		// A leading "/" yields an empty first segment, e.g. "/p/T/I" splits into ["", "p", "T",
		// "I"].
		String[] splits = path.split( Pattern.quote( "/" ) );
		// service type and instance follow the web application name prefix or are the last two path segments
		for( int i = 0; i < splits.length - 2; i++ ){
			String curr = splits[i];
			// Either the prefix segment is found, or the loop reaches the third-to-last segment,
			// so the last two segments are taken; with "/T/I" that gives T and I.
			if( curr.equals( WEB_APP_NAME_PREFIX ) || i >= splits.length - 3 ){
				servType = splits[i + 1];
				servInst = splits[i + 2];
				break;
			}
		}

		// With fewer than three segments the loop does not run and both names are null.
		return new Pair<>( servType, servInst );
	}

	@Override
	public Pair<String, Boolean> getCallbackObjectName( URI callbackUri ){
		// currently no callbacks possible for the web service communication service
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCallbackObjectIface( URI callbackUri ){
		// currently no callbacks possible for the web service communication service
		throw new UnsupportedOperationException();
	}

	// end implementation of ADEPT2RemoteObjectIdentifierFactory ************************************************************
}
