package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.FileroAPISOAP;
import com.torrovex.jaxws.FileroAPISOAPSoap;
import com.torrovex.jaxws.GroupType;
import com.torrovex.jaxws.ImpersonateToUser;
import com.torrovex.jaxws.ImpersonateToUserResponse;
import com.torrovex.jaxws.IsValidTicket;
import com.torrovex.jaxws.IsValidTicketResponse;
import com.torrovex.jaxws.Login;
import com.torrovex.jaxws.LoginContextType;
import com.torrovex.jaxws.LoginResponse;
import com.torrovex.jaxws.RecordApiMetaInfoType;
import com.torrovex.jaxws.StatusType;
import com.torrovex.jaxws.UserDefType;
import com.sun.xml.ws.developer.JAXWSProperties;

import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroStatusCodes;
import de.bellero.filero.datasource.ext.CacheControl;
import de.bellero.filero.datasource.util.ArgChecks;
import de.bellero.filero.datasource.ws.Ticket;
import de.bellero.filero.datasource.ws.WebServiceOperation;
import de.bellero.filero.datasource.ws.WsFileroConnection;
import de.bellero.filero.datasource.ws.WsFileroDataSource;
import de.bellero.filero.datasource.ws.WsFileroDataSourceConfiguration;
import de.bellero.filero.datasource.ws.ext.WsStubControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * FILERO data source that talks to the FILERO SOAP API (the endpoint {@code <baseUrl>/Filero.API.SOAP.cls}) through
 * the JAX-WS reference implementation.
 * <p>
 * The WSDL is the one bundled with the client classes; the endpoint address, the timeouts and the SSL settings of the
 * configuration are set on every stub. Stubs are pooled and handed out with the connections. Besides the extensions of
 * {@link WsFileroDataSource}, this data source offers {@link CacheControl} (a record cache for chosen classes and a
 * cache of users and groups, both off by default) and {@link WsStubControl}.
 *
 * <pre>
 * FileroDataSource ds = new JaxWsFileroDataSource("https://filero.example.com/api", "admin", "secret");
 * try (FileroConnection con = ds.getConnection()) {
 *    FileroRecord record = con.getRecord(4711);
 * }
 * </pre>
 *
 * @see de.bellero.filero.datasource.ws.WsFileroDataSourceProperties
 */
public class JaxWsFileroDataSource extends WsFileroDataSource<JaxWsStubHolder>
{

	/** Used when no global maximum age has been set through {@link CacheControl}. */
	private static final Duration DEFAULT_CACHE_MAX_AGE = Duration.ofMinutes( 15 );

	/** The service, created from the bundled WSDL; it creates the port proxies. */
	private final FileroAPISOAP service;

	/** Idle stubs. */
	private final ConcurrentLinkedDeque<JaxWsStubHolder> stubPool = new ConcurrentLinkedDeque<>();

	/**
	 * Volatile so that a new age set through CacheControl takes effect at once on all threads. Age
	 * is checked on read, so a change also applies to entries already cached.
	 */
	private volatile Duration cacheMaxAge = DEFAULT_CACHE_MAX_AGE;

	/** The classes whose records are cached; empty means the record cache is off. */
	private final Set<String> cachedClasses = ConcurrentHashMap.newKeySet();

	/**
	 * Keyed by record ID. It holds only records of classes in cachedClasses.
	 */
	private final ConcurrentMap<Long, CacheEntry<RecordApiMetaInfoType>> recordCache = new ConcurrentHashMap<>();

	/**
	 * False until activatePrincipalsCache is called, and nothing here sets it back. While false,
	 * offers are ignored, but lookups still return entries cached earlier.
	 */
	private volatile boolean principalsCacheActive;

	/**
	 * The ID map and the name map share one CacheEntry per user, so both keys expire together.
	 */
	private final ConcurrentMap<Long, CacheEntry<UserDefType>> usersById = new ConcurrentHashMap<>();

	/** Key is all-lowercase username ({@link String#toLowerCase(Locale)}). */
	private final ConcurrentMap<String, CacheEntry<UserDefType>> usersByName = new ConcurrentHashMap<>();

	private final ConcurrentMap<Long, CacheEntry<GroupType>> groupsById = new ConcurrentHashMap<>();

	/** Key is all-lowercase group name ({@link String#toLowerCase(Locale)}). */
	private final ConcurrentMap<String, CacheEntry<GroupType>> groupsByName = new ConcurrentHashMap<>();

	private final CacheControl cacheControl = new JaxWsCacheControl();

	private final WsStubControl stubControl = new WsStubControl()
	{
		@Override
		public void createStubs( int stubCount )
		{
			for( int i = 0; i < stubCount; i++ )
			{
				// Stubs are made eagerly, so a failure to create a port surfaces as a
				// FileroException in the caller. A count of zero or less creates none.
				stubPool.addLast( newStub() );
			}
		}
	};

	/**
	 * Creates a data source with the default configuration.
	 *
	 * @param baseUrl
	 *            the URL where the FILERO application is running, e.g. {@code https://filero.example.com/api}
	 * @param defaultUsername
	 *            name of the default user to authenticate as
	 * @param defaultPassword
	 *            password of the default user
	 */
	public JaxWsFileroDataSource( String baseUrl, String defaultUsername, String defaultPassword )
	{
		// A mutable map, because the other constructor fills in default values.
		this( baseUrl, defaultUsername, defaultPassword, new HashMap<>() );
	}

	/**
	 * Creates a data source.
	 *
	 * @param baseUrl
	 *            the URL where the FILERO application is running, e.g. {@code https://filero.example.com/api}
	 * @param defaultUsername
	 *            name of the default user to authenticate as
	 * @param defaultPassword
	 *            password of the default user
	 * @param configuration
	 *            configuration (see {@link de.bellero.filero.datasource.ws.WsFileroDataSourceProperties}); it is
	 *            <strong>mutated</strong> in order to set default values
	 */
	public JaxWsFileroDataSource( String baseUrl, String defaultUsername, String defaultPassword, Map<String, Object> configuration )
	{
		super( baseUrl, defaultUsername, defaultPassword, configuration );
		// Created after super(...), so the configuration is already parsed when stubs are first
		// made.
		this.service = new FileroAPISOAP();
	}

	/* ******************** STUBS ******************** */

	@Override
	protected JaxWsStubHolder getStub() throws FileroException
	{
		// pollLast with addLast makes the pool a stack that reuses the most recently returned
		// stub. An empty pool yields null, and a new stub is made instead, so the pool has no
		// upper bound.
		JaxWsStubHolder stub = this.stubPool.pollLast();
		return stub != null ? stub : newStub();
	}

	@Override
	protected void poolStub( JaxWsStubHolder stub )
	{
		this.stubPool.addLast( stub );
	}

	private JaxWsStubHolder newStub()
	{
		FileroAPISOAPSoap api;
		try
		{
			// A new port proxy on each call. Its request context belongs to that proxy alone, so
			// the settings below do not leak between stubs.
			api = this.service.getFileroAPISOAPSoap();
		}
		catch( WebServiceException ex )
		{
			throw new FileroException( "Failed to create a FILERO web service stub.", ex );
		}

		// The timeouts are configured in seconds; the JAX-WS RI takes milliseconds.
		Map<String, Object> requestContext = ((BindingProvider) api).getRequestContext();
		requestContext.put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.apiEndpoint );
		// For example, a 30 s connection timeout is put as 30000 ms.
		requestContext.put( JAXWSProperties.CONNECT_TIMEOUT, getParsedConf().getConnectionTimeout() * 1000 );
		requestContext.put( JAXWSProperties.REQUEST_TIMEOUT, getParsedConf().getRequestTimeout() * 1000 );
		// When unset, the platform's default hostname verifier and socket factory apply.
		if( this.hostnameVerifier != null )
		{
			requestContext.put( JAXWSProperties.HOSTNAME_VERIFIER, this.hostnameVerifier );
		}
		if( this.sslSocketFactory != null )
		{
			requestContext.put( JAXWSProperties.SSL_SOCKET_FACTORY, this.sslSocketFactory );
		}
		return new JaxWsStubHolder( api );
	}

	/* ******************** TICKETS ******************** */

	@Override
	protected Ticket login( JaxWsStubHolder stub, String username, String password ) throws FileroException
	{
		Login req = new Login();
		req.setUsername( username );
		req.setPassword( password );
		// With no configured lifetime, TicketTimeOut is left at its default value.
		Integer ticketLifetime = getParsedConf().getTicketLifetime();
		if( ticketLifetime != null )
		{
			req.setTicketTimeOut( ticketLifetime );
		}

		try
		{
			beforeWebServiceCall( req, null, Collections.emptyMap(), WebServiceOperation.Login, username );

			LoginResponse resp = null;
			try
			{
				resp = stub.getApi().login( req );
			}
			finally
			{
				// Runs even when the call throws, with resp still null.
				afterWebServiceCall( resp, null, Collections.emptyMap(), WebServiceOperation.Login );
			}

			LoginContextType loginContext = resp.getLoginResult();
			// A good status alone is not enough: a missing or empty ticket also counts as a failed
			// login.
			if( loginContext == null || !loginContext.isStatus() || loginContext.getTicket() == null || loginContext.getTicket().length == 0 )
			{
				// The server's error text takes precedence. Otherwise the status is shown, e.g.
				// "<msg> (status <code>)".
				String reason = loginContext != null && loginContext.getErrorMsg() != null ? loginContext.getErrorMsg() : statusMessage( resp.getStatus() );
				String msg = "Login of user '%s' at '%s' failed: %s";
				throw new FileroAuthenticationException( String.format( msg, username, getEndpointBaseUrl(), reason ) );
			}

			return new Ticket( username, true, loginContext.getTicket(), toInstant( loginContext ) );
		}
		catch( WebServiceException ex )
		{
			throw handleWebServiceException( WebServiceOperation.Login, ex );
		}
	}

	@Override
	protected Ticket impersonate( JaxWsStubHolder stub, Ticket adminTicket, String username ) throws FileroException
	{
		ImpersonateToUser req = new ImpersonateToUser();
		req.setTicket( adminTicket.getBytes() );
		req.setUsername( username );

		try
		{
			beforeWebServiceCall( req, adminTicket, Collections.emptyMap(), WebServiceOperation.ImpersonateToUser, username );

			ImpersonateToUserResponse resp = null;
			try
			{
				resp = stub.getApi().impersonateToUser( req );
			}
			finally
			{
				afterWebServiceCall( resp, adminTicket, Collections.emptyMap(), WebServiceOperation.ImpersonateToUser );
			}

			StatusType status = resp.getStatus();
			// A missing status counts as success, and the result is checked below.
			if( status != null && status.getCode() != FileroStatusCodes.OKAY )
			{
				String msg = String.format( "Impersonation of user '%s' at '%s' failed: %s", username, getEndpointBaseUrl(), status.getMsg() );
				if( status.getCode() == FileroStatusCodes.INVALID_TICKET )
				{
					// the administrator's ticket has expired; it must not be pooled again
					adminTicket.invalidate();
					throw new FileroException( msg, status.getCode(), true );
				}
				// Any other non-OK code becomes a plain FileroException.
				if( status.getCode() == FileroStatusCodes.ACCESS_DENIED )
				{
					throw new FileroAccessDeniedException( msg, status.getCode() );
				}
				throw new FileroException( msg, status.getCode() );
			}

			LoginContextType loginContext = resp.getImpersonateToUserResult();
			if( loginContext == null || !loginContext.isStatus() || loginContext.getTicket() == null || loginContext.getTicket().length == 0 )
			{
				String reason = loginContext != null ? loginContext.getErrorMsg() : null;
				String msg = "Impersonation of user '%s' at '%s' failed: %s";
				throw new FileroAuthenticationException( String.format( msg, username, getEndpointBaseUrl(), reason ) );
			}

			return new Ticket( username, false, loginContext.getTicket(), toInstant( loginContext ) );
		}
		catch( WebServiceException ex )
		{
			throw handleWebServiceException( WebServiceOperation.ImpersonateToUser, ex );
		}
	}

	@Override
	protected boolean isValidTicket( JaxWsStubHolder stub, Ticket ticket ) throws FileroException
	{
		IsValidTicket req = new IsValidTicket();
		req.setTicket( ticket.getBytes() );

		try
		{
			beforeWebServiceCall( req, ticket, Collections.emptyMap(), WebServiceOperation.IsValidTicket );

			IsValidTicketResponse resp = null;
			try
			{
				resp = stub.getApi().isValidTicket( req );
			}
			finally
			{
				afterWebServiceCall( resp, ticket, Collections.emptyMap(), WebServiceOperation.IsValidTicket );
			}

			// a ticket the server does not know any more is reported through the status as well
			boolean statusOk = resp.getStatus() == null || resp.getStatus().getCode() == FileroStatusCodes.OKAY;
			// A valid ticket needs both an OK status (or none) and a true result.
			return statusOk && resp.isIsValidTicketResult();
		}
		catch( WebServiceException ex )
		{
			throw handleWebServiceException( WebServiceOperation.IsValidTicket, ex );
		}
	}

	private static Instant toInstant( LoginContextType loginContext )
	{
		// Null when the server sends no expiry time.
		return loginContext.getExpiryTimeStamp() != null ? loginContext.getExpiryTimeStamp().toGregorianCalendar().toInstant() : null;
	}

	private static String statusMessage( StatusType status )
	{
		return status != null ? status.getMsg() + " (status " + status.getCode() + ")" : "no reason given";
	}

	/* ******************** CONNECTIONS ******************** */

	@Override
	protected WsFileroConnection createConnection( JaxWsStubHolder stub, Ticket ticket )
	{
		return new JaxWsFileroConnection( this, stub, ticket );
	}

	@Override
	protected void releaseConnection( JaxWsStubHolder stub, Ticket ticket )
	{
		// Overridden so classes of this package can call it. A protected member is otherwise
		// package-accessible only in its declaring class's package.
		super.releaseConnection( stub, ticket );
	}

	@Override
	protected WsFileroDataSourceConfiguration getParsedConf()
	{
		// Overridden so classes of this package, such as JaxWsFileroConnection, can call it.
		return super.getParsedConf();
	}

	/**
	 * Turns a failed web service call into a {@link FileroException}. Timeouts and unreachable servers are reported as
	 * such; SOAP faults carry the fault text.
	 *
	 * @param operation
	 *            the operation that failed
	 * @param ex
	 *            the exception of the JAX-WS runtime
	 * @return the exception to throw
	 */
	FileroException handleWebServiceException( WebServiceOperation operation, WebServiceException ex )
	{
		String msg;
		// The order of checks decides: a SOAP fault first, then a timeout, then an unreachable
		// host. The first match sets the message.
		if( ex instanceof SOAPFaultException )
		{
			msg = "FILERO operation %s at '%s' failed with a SOAP fault: %s";
			msg = String.format( msg, operation, this.apiEndpoint, ((SOAPFaultException) ex).getFault().getFaultString() );
		}
		else if( hasCause( ex, SocketTimeoutException.class ) )
		{
			msg = "FILERO operation %s at '%s' timed out.";
			msg = String.format( msg, operation, this.apiEndpoint );
		}
		else if( hasCause( ex, ConnectException.class ) || hasCause( ex, UnknownHostException.class ) )
		{
			msg = "FILERO operation %s failed: the server at '%s' cannot be reached.";
			msg = String.format( msg, operation, this.apiEndpoint );
		}
		else
		{
			msg = "FILERO operation %s at '%s' failed: %s";
			msg = String.format( msg, operation, this.apiEndpoint, ex.getMessage() );
		}
		// Logged only at FINE. Callers always get the message and cause in the returned exception.
		if( getLogger().isLoggable( Level.FINE ) )
		{
			getLogger().log( Level.FINE, msg, ex );
		}
		return new FileroException( msg, ex );
	}

	private static boolean hasCause( Throwable ex, Class<? extends Throwable> type )
	{
		for( Throwable t = ex; t != null; t = t.getCause() )
		{
			// isInstance also matches subclasses anywhere in the cause chain.
			if( type.isInstance( t ) )
			{
				return true;
			}
			if( t.getCause() == t )
			{
				break;
			}
		}
		return false;
	}

	/* ******************** EXTENSIONS ******************** */

	@Override
	public <T> T getExtension( Class<T> type )
	{
		// Identity comparison, so only these exact interfaces match, not subtypes. Other types go
		// to the superclass.
		if( type == CacheControl.class )
		{
			return type.cast( this.cacheControl );
		}
		if( type == WsStubControl.class )
		{
			return type.cast( this.stubControl );
		}
		return super.getExtension( type );
	}

	/* ******************** CACHES ******************** */

	/**
	 * @return a copy of the cached record, or null if it is not cached (or too old)
	 */
	RecordApiMetaInfoType recordCacheGet( long id )
	{
		return get( this.recordCache, id );
	}

	/**
	 * Caches a copy of the record if records of its class are to be cached.
	 */
	void recordCacheOffer( RecordApiMetaInfoType record )
	{
		// Class names are compared case-sensitively. Records of classes that were not registered
		// are never cached.
		if( record != null && record.getClassname() != null && this.cachedClasses.contains( record.getClassname() ) )
		{
			// A later offer for the same ID replaces the entry and restarts its age.
			this.recordCache.put( record.getId(), new CacheEntry<>( copy( record ) ) );
		}
	}

	void recordCacheInvalidate( long id )
	{
		this.recordCache.remove( id );
	}

	UserDefType userCacheGet( long id )
	{
		return get( this.usersById, id );
	}

	UserDefType userCacheGet( String userName )
	{
		// Lower-cased with Locale.ENGLISH, the same way as on offer, so "Admin" and "ADMIN" find
		// one entry.
		return userName != null ? get( this.usersByName, userName.toLowerCase( Locale.ENGLISH ) ) : null;
	}

	void userCacheOffer( UserDefType user )
	{
		if( this.principalsCacheActive && user != null )
		{
			CacheEntry<UserDefType> entry = new CacheEntry<>( copy( user ) );
			// The entry is stored under both keys. After a rename, the old name key stays until it
			// is invalidated with that name or expires.
			this.usersById.put( user.getId(), entry );
			if( user.getLoginname() != null )
			{
				this.usersByName.put( user.getLoginname().toLowerCase( Locale.ENGLISH ), entry );
			}
		}
	}

	void userCacheInvalidate( long id, String userName )
	{
		// With a null name only the ID entry is removed. The name entry then lives on until it
		// expires.
		this.usersById.remove( id );
		if( userName != null )
		{
			this.usersByName.remove( userName.toLowerCase( Locale.ENGLISH ) );
		}
	}

	GroupType groupCacheGet( long id )
	{
		return get( this.groupsById, id );
	}

	GroupType groupCacheGet( String groupName )
	{
		// Lower-cased with Locale.ENGLISH, matching the keys written by groupCacheOffer.
		return groupName != null ? get( this.groupsByName, groupName.toLowerCase( Locale.ENGLISH ) ) : null;
	}

	void groupCacheOffer( GroupType group )
	{
		if( this.principalsCacheActive && group != null )
		{
			CacheEntry<GroupType> entry = new CacheEntry<>( copy( group ) );
			this.groupsById.put( group.getId(), entry );
			if( group.getName() != null )
			{
				this.groupsByName.put( group.getName().toLowerCase( Locale.ENGLISH ), entry );
			}
		}
	}

	void groupCacheInvalidate( long id, String groupName )
	{
		// With a null name only the ID entry is removed. The name entry then lives on until it
		// expires.
		this.groupsById.remove( id );
		if( groupName != null )
		{
			this.groupsByName.remove( groupName.toLowerCase( Locale.ENGLISH ) );
		}
	}

	/**
	 * Returns a copy of the entry's value, so that callers can change it without changing the cache; entries older than
	 * the maximum age are dropped.
	 */
	private <K, V extends Serializable> V get( ConcurrentMap<K, CacheEntry<V>> cache, K key )
	{
		CacheEntry<V> entry = cache.get( key );
		if( entry == null )
		{
			return null;
		}
		// An entry created at 10:00 with a 15-minute maximum age is served until 10:15 and dropped
		// on the first read after that.
		if( entry.created.plus( this.cacheMaxAge ).isBefore( Instant.now() ) )
		{
			// The two-argument remove drops only this stale entry, not one another thread has just
			// put.
			cache.remove( key, entry );
			return null;
		}
		return copy( entry.value );
	}

	/**
	 * Deep copy of a JAX-WS object (they are all serializable).
	 */
	@SuppressWarnings( "unchecked" )
	private static <V extends Serializable> V copy( V value )
	{
		try
		{
			// The copy goes through Java serialization, so every reachable object must be
			// Serializable. Any failure becomes a FileroException.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
			{
				out.writeObject( value );
			}
			try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) )
			{
				return (V) in.readObject();
			}
		}
		catch( IOException | ClassNotFoundException ex )
		{
			throw new FileroException( "Failed to copy a cache entry.", ex );
		}
	}

	private static final class CacheEntry<V>
	{
		final V value;

		/**
		 * The age counts from when the entry was cached, not from when the server produced the
		 * object.
		 */
		final Instant created = Instant.now();

		CacheEntry( V value )
		{
			this.value = value;
		}
	}

	/**
	 * The {@link CacheControl} of this data source.
	 */
	private final class JaxWsCacheControl implements CacheControl
	{

		@Override
		public void setGlobalMaxAge( Duration maxAge )
		{
			ArgChecks.notNull( maxAge, "maxAge" );
			cacheMaxAge = maxAge;
		}

		@Override
		public void addCachedClass( String className )
		{
			ArgChecks.notNull( className, "className" );
			// Affects only later offers; records already fetched are not cached after the fact.
			// Nothing removes a class from the set again.
			cachedClasses.add( className );
		}

		@Override
		public void invalidateAll()
		{
			// Also clears the catalog, class and archive node caches held by the superclass.
			recordCache.clear();
			invalidatePrincipals();
			getCatalogCache().invalidateAll();
			getClassCache().invalidateAll();
			getArchiveNodeIdCache().invalidateAll();
			getArchiveNodePathCache().invalidateAll();
		}

		@Override
		public void invalidate( String className )
		{
			ArgChecks.notNull( className, "className" );
			// Exact, case-sensitive match on the class name of each cached record.
			recordCache.values().removeIf( entry -> className.equals( entry.value.getClassname() ) );
		}

		@Override
		public void invalidate( long id )
		{
			recordCacheInvalidate( id );
		}

		@Override
		public void activatePrincipalsCache()
		{
			principalsCacheActive = true;
		}

		@Override
		public void invalidatePrincipals()
		{
			// Clears entries only; principalsCacheActive keeps its value.
			usersById.clear();
			usersByName.clear();
			groupsById.clear();
			groupsByName.clear();
		}
	}
}
