/*
 * Hands out per-user web service connections over an abstract STUB type, limiting each user with a
 * fair semaphore and reusing stored login tickets. doGetConnection takes a permit and a stub from
 * the subclass, then pops the user's newest stored ticket, discarding ones that are near expiry or
 * invalid; if none is left, it logs in or impersonates through a nested default-user connection.
 * releaseConnection later pools the stub, stores a still-valid ticket and returns the permit.
 * Subclasses supply stub handling, login, impersonation, validation and connection creation.
 * beforeWebServiceCall and afterWebServiceCall must run as a pair on the same thread.
 */
package de.bellero.filero.datasource.ws;

import com.google.common.cache.CacheBuilder;

import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroInterruptedException;
import de.bellero.filero.datasource.FileroVersion;
import de.bellero.filero.datasource.ext.UserAuthentication;
import de.bellero.filero.datasource.impl.AbstractFileroDataSource;
import de.bellero.filero.datasource.util.ArgChecks;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A SOAP web service-based implementation of {@link FileroDataSource}.
 * 
 * <p>
 * The number of concurrent connections is limited per user. Tickets of released connections are kept per user and reused for later
 * connections as long as they are neither about to expire nor invalid. Connections for users other than the default user are obtained by
 * impersonation.
 * </p>
 * 
 * @see WsFileroDataSourceProperties
 */
public abstract class WsFileroDataSource<STUB> extends AbstractFileroDataSource {

   /**
    * Always ends with '/', because the constructor appends one when it is missing.
    */
   protected final String baseUrl;

   /**
    * The base URL plus the fixed SOAP endpoint name, derived once in the constructor.
    */
   protected final String apiEndpoint;

   /**
    * Credentials of the default user; the password is sent only when that user logs in, while
    * every other user is impersonated with a default-user ticket.
    */
   private String username;

   private String password;

   /**
    * Filled by prepareConfiguration; the constructor reads it right after super(configuration), so
    * it must be set by then.
    */
   private WsFileroDataSourceConfiguration parsedConf;

   /**
    * Shared across threads; each call seen by a listener gets the next value, starting at 1.
    */
   private AtomicLong requestIdCounter = new AtomicLong();

   /**
    * Carries the request id from beforeWebServiceCall to afterWebServiceCall on the same thread;
    * the after call clears it.
    */
   private ThreadLocal<Long> currentRequestId = new ThreadLocal<>();

   private ThreadLocal<Object[]> currentRequestParameters = new ThreadLocal<>();

   /** Used when constructing SSL sockets. */
   protected HostnameVerifier hostnameVerifier;

   /** Used when constructing SSL sockets. */
   protected SSLSocketFactory sslSocketFactory;

   /**
    * Null until the first connection reaches the version check in doGetConnection, then kept and
    * never refreshed.
    */
   private FileroVersion serverVersion;

   /**
    * Key is all-lowercase username ({@link String#toLowerCase(Locale)}).
    */
   private ConcurrentMap<String, Semaphore> connectionLimitsPerUser = new ConcurrentHashMap<>();

   /**
    * Key is all-lowercase username ({@link String#toLowerCase(Locale)}).
    */
   private ConcurrentMap<String, Deque<Ticket>> tickets = new ConcurrentHashMap<>();

   /**
    * Time in ms of each user's latest fresh login or impersonation, keyed by lowercased name; the
    * AtomicLong also serves as the per-user lock that serializes those logins.
    */
   private ConcurrentMap<String, AtomicLong> lastLogins = new ConcurrentHashMap<>();

   /**
    * Create a new {@link WsFileroDataSource}.
    * 
    * @param baseUrl
    *           specifies the URL where the FILERO application is running
    * @param defaultUsername
    *           name of the default user to authenticate as
    * @param defaultPassword
    *           secret password of the default user to authenticate as
    * @param configuration
    *           configuration that will be <strong>mutated</strong> in order to set default values
    */
   protected WsFileroDataSource(String baseUrl, String defaultUsername, String defaultPassword, Map<String, Object> configuration) {
      // getParsedConf() is used a few lines below, so the parsed configuration must be available
      // once this call returns.
      super(configuration);

      ArgChecks.notEmpty(baseUrl, "baseUrl");
      ArgChecks.notEmpty(defaultUsername, "username");
      ArgChecks.notEmpty(defaultPassword, "password");

      // Appends a slash if missing so the endpoint name becomes its own path segment; the empty
      // check above keeps charAt from failing on an empty string.
      if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
         baseUrl += "/";
      }
      this.baseUrl = baseUrl;
      this.apiEndpoint = baseUrl + "Filero.API.SOAP.cls";

      this.username = defaultUsername;
      this.password = defaultPassword;

      // Catalog and class entries expire after the configured catalog max age in seconds (900 by
      // default); archive node id and path lookups are kept for one day.
      catalogCache = CacheBuilder.newBuilder().expireAfterWrite(getParsedConf().getCatalogCacheMaxAge(), TimeUnit.SECONDS).build();
      classCache = CacheBuilder.newBuilder().expireAfterWrite(getParsedConf().getCatalogCacheMaxAge(), TimeUnit.SECONDS).build();
      archiveNodeIdCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build();
      archiveNodePathCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build();

      if (getParsedConf().getSkipHostnameVerification()) {
         hostnameVerifier = new NoopHostnameVerifier();
      }
      if (getParsedConf().getSkipCertificateValidation()) {
         try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new NoopTrustManager() }, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
         } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            throw new FileroException("Failed to prepare SSLContext in order to skip certificate validation.", ex);
         }
      }
   }

   /* ******************** DATA SOURCE CONFIGURATION ******************** */

   @Override
   protected void prepareConfiguration(Map<String, Object> configuration) {
      // parses the configuration and fills in default values
      this.parsedConf = new WsFileroDataSourceConfiguration(configuration);
   }

   /**
    * @return the {@link #parsedConf configuration}
    */
   protected WsFileroDataSourceConfiguration getParsedConf() {
      return this.parsedConf;
   }

   public String getEndpointBaseUrl() {
      return baseUrl;
   }

   protected void beforeWebServiceCall(Object request, Ticket ticket, Map<String, String> appContext, WebServiceOperation operation,
         Object... parameters) {
      // Nothing happens when no listener is set; the configuration stores a logging listener by
      // default.
      WebServiceCallListener listener = getParsedConf().getWebServiceCallListener();
      if (listener != null) {
         // The id and parameters are stored per thread so afterWebServiceCall can report the same
         // request together with its response.
         long requestId = requestIdCounter.incrementAndGet();
         currentRequestId.set(requestId);
         currentRequestParameters.set(parameters);

         listener.beforeCall(new WebServiceCallListener.CallDetails(requestId, ticket, operation, parameters, request, appContext));
      }
   }

   protected void afterWebServiceCall(Object response, Ticket ticket, Map<String, String> appContext, WebServiceOperation operation) {
      WebServiceCallListener listener = getParsedConf().getWebServiceCallListener();
      if (listener != null) {
         // Unboxes the id stored by beforeWebServiceCall, so the before call must have run on this
         // thread first; removing both values keeps them from carrying over to a later call on a
         // reused thread.
         long requestId = currentRequestId.get();
         currentRequestId.remove();
         Object[] parameters = currentRequestParameters.get();
         currentRequestParameters.remove();

         listener.afterCall(new WebServiceCallListener.CallDetails(requestId, ticket, operation, parameters, response, appContext));
      }
   }

   @Override
   public WsFileroConnection getConnection() throws FileroException {
      // Connects as the default user, so the impersonation branch is never taken here.
      return doGetConnection(this.username);
   }

   @Override
   public WsFileroConnection getConnection(String userName) throws FileroException {
      ArgChecks.notBlank(userName, "username");

      return doGetConnection(userName);
   }

   private WsFileroConnection doGetConnection(String userName) throws FileroException {
      // Lowercasing with Locale.ENGLISH makes 'Clerk' and 'CLERK' share one semaphore, ticket
      // deque and login timestamp, whatever the JVM's default locale.
      String normalizedUsername = userName.toLowerCase(Locale.ENGLISH);

      // One fair semaphore per user with getMaxConnectionsPerUser permits (12 by default), so
      // waiting threads are served in arrival order; a permit stays held until releaseConnection
      // or the failure path in the finally block.
      Semaphore connectionLimit = connectionLimitsPerUser.computeIfAbsent(normalizedUsername,
            $ -> new Semaphore(getParsedConf().getMaxConnectionsPerUser(), true));

      try {
         if (getLogger().isLoggable(Level.FINE)) {
            String msg = "Acquiring connection for user '%s' at %s. Connection limit semaphore: %s";
            getLogger().fine(String.format(msg, userName, getEndpointBaseUrl(), connectionLimit));
         }

         // A positive timeout bounds the wait (30 s by default); zero or a negative value waits
         // without limit. A timeout and an interruption both end in an interrupted-type exception.
         int poolTimeout = getParsedConf().getPoolTimeout();
         if (poolTimeout > 0) {
            if (!connectionLimit.tryAcquire(poolTimeout, TimeUnit.SECONDS)) {
               String msg = "Could not get FILERO connection for user '%s' at %s: poolTimeout (%ds) expired while waiting on connection limit.";
               msg = String.format(msg, userName, getEndpointBaseUrl(), poolTimeout);
               throw new FileroInterruptedException(msg);
            }
         } else {
            connectionLimit.acquire();
         }
      } catch (InterruptedException ex) {
         String msg = "Could not get FILERO connection to '%s': thread was interrupted while waiting on connection limit.";
         msg = String.format(msg, getEndpointBaseUrl());
         throw new FileroInterruptedException(msg, ex);
      }

      // Until successful is set, the finally block returns the permit and the stub, so every early
      // exit leaves the user's limit unchanged.
      boolean successful = false;
      STUB stub = null;
      try {
         stub = getStub();

         Ticket ticket;
         // Takes tickets from the tail of the user's deque, so the most recently released one
         // comes first. It keeps discarding unusable tickets until one passes or the deque is
         // empty; discarded tickets are not put back.
         do {
            ticket = Optional.ofNullable(tickets.get(normalizedUsername)).map(m -> m.pollLast()).orElse(null);
            if (ticket == null) {
               String msg = "No reusable FILERO tickets found for user '%s' at '%s'.";
               msg = String.format(msg, userName, getEndpointBaseUrl());
               getLogger().fine(msg);
               break;
            }

            if (ticket.getExpirationDate() != null) {
               // A ticket counts as expired once now passes its expiration minus the threshold.
               // With the default 300 s, a ticket expiring in 4 minutes gets a cutoff 1 minute in
               // the past and is dropped, while one expiring in 10 minutes is kept. Tickets
               // without an expiration date skip this check.
               if (ticket.getExpirationDate().minusMillis(getParsedConf().getTicketPreExpirationThreshold() * 1000).isBefore(Instant.now())) {
                  String msg = "Discarding FILERO ticket that is about to expire for user '%s' at '%s'.";
                  msg = String.format(msg, ticket.getUsername(), getEndpointBaseUrl());
                  getLogger().fine(msg);

                  ticket = null;
               }
            }
            if (ticket != null) {
               // The server is asked to validate a ticket only if its last check is more than 15
               // seconds old; fresher tickets are reused without a check.
               if (ticket.getLastValidation().plusSeconds(15).isBefore(Instant.now())) {
                  if (!isValidTicket(stub, ticket)) {
                     String msg = "Discarding invalid FILERO ticket for user '%s' at '%s'.";
                     msg = String.format(msg, ticket.getUsername(), getEndpointBaseUrl());
                     getLogger().fine(msg);

                     ticket = null;
                  } else {
                     ticket.setLastValidation(Instant.now());
                  }
               }
            }
         } while (ticket == null);

         // no reusable ticket: log in directly or impersonate the user with the default user's ticket

         if (ticket == null) {
            // Locking the per-user AtomicLong lets one thread at a time log in for a given user
            // and keeps at least 1100 ms between such logins. For example, if the last login
            // finished 400 ms ago, waitTime is 700 ms and the thread sleeps that long.
            AtomicLong lastLogin = lastLogins.computeIfAbsent(normalizedUsername, $ -> new AtomicLong());
            synchronized (lastLogin) {
               long waitTime = lastLogin.get() + 1100L - System.currentTimeMillis();
               if (waitTime > 0) {
                  try {
                     String msg = "Waiting for %dms to prevent duplicate FILERO tickets.";
                     msg = String.format(msg, waitTime);
                     getLogger().fine(msg);

                     Thread.sleep(waitTime);
                  } catch (InterruptedException ex) {
                     String msg = "Could not get FILERO connection to '%s': thread was interrupted while waiting for login delay.";
                     msg = String.format(msg, getEndpointBaseUrl());
                     throw new FileroException(msg, ex);
                  }
               }

               // Only the default user logs in with the stored password; this comparison is
               // case-sensitive, and every other name is impersonated.
               if (userName.equals(WsFileroDataSource.this.username)) {
                  // get new ticket by (re-)logging into web service
                  String msg = "Logging in as user '%s' at '%s'.";
                  msg = String.format(msg, userName, getEndpointBaseUrl());
                  getLogger().fine(msg);

                  ticket = login(stub, userName, password);
               } else {
                  String msg = "Logging in and impersonating user '%s' at '%s'.";
                  msg = String.format(msg, userName, getEndpointBaseUrl());
                  getLogger().fine(msg);

                  // This recursion fetches or creates a default-user ticket. A failure there releases
                  // the permit it acquired on the default user's semaphore.
                  // Closing the connection returns its ticket to the default user's deque.
                  WsFileroConnection con = doGetConnection(this.username);
                  try {
                     // The default-user connection only lends its ticket for the impersonation
                     // call. Closing it in finally returns that ticket and its permit even when
                     // impersonation throws, while this user's permit stays held.
                     ticket = impersonate(stub, con.getTicket(), userName);
                  } finally {
                     con.close();
                  }

               }
               String msg = "FILERO ticket acquired with expiration date %s for user '%s' at '%s'.";
               msg = String.format(msg, ticket.getExpirationDate(), ticket.getUsername(), getEndpointBaseUrl());
               getLogger().fine(msg);

               // The timestamp is taken after the login completes, so the 1100 ms gap is measured
               // from its end.
               lastLogin.set(System.currentTimeMillis());
            }
         }

         WsFileroConnection connection = createConnection(stub, ticket);

         // The version is fetched once, on the first connection. A server below 3.1 makes every
         // call fail, and the finally block returns the permit and the stub.
         if (serverVersion == null) {
            serverVersion = connection.getSystemInformation().getVersion();
         }
         if (!serverVersion.isAtLeast(FILERO_3_1)) {
            String msg = "The version of the FILERO library only works with FILERO server version %s or higher. Actual server version is %s.";
            msg = String.format(msg, FILERO_3_1, serverVersion);
            throw new FileroException(msg);
         }

         // From here the caller owns the permit and the stub until the connection is released.
         successful = true;
         return connection;
      } finally {
         if (!successful) {
            connectionLimit.release();

            if (stub != null) {
               poolStub(stub);
            }
         }
      }
   }

   /**
    * Supplies a stub for one connection; each stub obtained in this class goes back through
    * poolStub.
    */
   protected abstract STUB getStub() throws FileroException;

   protected abstract void poolStub(STUB stub);

   /**
    * Called only when a stored ticket's last validation is over 15 seconds old; false makes
    * doGetConnection discard the ticket.
    */
   protected abstract boolean isValidTicket(STUB stub, Ticket ticket) throws FileroException;

   /**
    * Used for the default user's fresh login and by the UserAuthentication extension to check
    * credentials.
    */
   protected abstract Ticket login(STUB stub, String username, String password) throws FileroException;

   /**
    * Receives the ticket of a default-user connection opened inside doGetConnection.
    */
   protected abstract Ticket impersonate(STUB stub, Ticket adminTicket, String username) throws FileroException;

   /**
    * Called once per successful doGetConnection, with the stub and ticket whose permit is already
    * held.
    */
   protected abstract WsFileroConnection createConnection(STUB stub, Ticket ticket);

   /**
    * Counterpart to doGetConnection. The stub goes back to the pool, a ticket that is not
    * invalidated is appended to its user's deque for reuse, and the permit is released in finally
    * even if pooling fails. The semaphore is found by the ticket's lowercased user name, so
    * doGetConnection must have created it under that name.
    */
   protected void releaseConnection(STUB stub, Ticket ticket) {
      String normalizedUsername = ticket.getUsername().toLowerCase(Locale.ENGLISH);
      try {
         poolStub(stub);

         if (!ticket.isInvalidated()) {
            Deque<Ticket> ticketsForUser = tickets.computeIfAbsent(normalizedUsername, $ -> new ConcurrentLinkedDeque<>());
            ticketsForUser.addLast(ticket);
         } else {
            String msg = "Discarding invalidated FILERO ticket for user '%s' at '%s'.";
            msg = String.format(msg, ticket.getUsername(), getEndpointBaseUrl());
            getLogger().fine(msg);
         }
      } finally {
         Semaphore connectionLimit = connectionLimitsPerUser.get(normalizedUsername);
         connectionLimit.release();

         if (getLogger().isLoggable(Level.FINE)) {
            String msg = "Released connection for user '%s' at '%s'. Connection limit semaphore: %s";
            getLogger().fine(String.format(msg, ticket.getUsername(), getEndpointBaseUrl(), connectionLimit));
         }
      }
   }

   /**
    * Synchronized so that concurrent first callers here don't each open a connection; opening and
    * closing one is enough because doGetConnection records the version.
    */
   public synchronized FileroVersion getServerVersion() {
      if (serverVersion == null) {
         WsFileroConnection con = getConnection();
         con.close();
      }
      return serverVersion;
   }

   /* ******************** EXTENSIONS ******************** */

   @Override
   public <T> T getExtension(Class<T> type) {
      // Only UserAuthentication is handled here; any other type is passed to the superclass.
      if (type == UserAuthentication.class) {
         return type.cast(new UserAuthentication() {
            @Override
            public void authenticate(String user, String pwd) throws FileroException {
               // Checks credentials with a plain login; the resulting ticket is not stored, no
               // connection permit is taken, and the stub is pooled again whether or not the login
               // throws.
               STUB stub = null;
               try {
                  stub = getStub();
                  login(stub, user, pwd);
               } finally {
                  if (stub != null) {
                     poolStub(stub);
                  }
               }
            }

            @Override
            public void updateTickets(Ticket adminTicket) {
               String msg = "Updating tickets for user '%s' at '%s'.";
               msg = String.format(msg, adminTicket.getUsername(), getEndpointBaseUrl());
               getLogger().fine(msg);

               // Replaces all tickets stored for that user with the given one, so the next
               // connection for that user takes it first.
               String normalizedUsername = adminTicket.getUsername().toLowerCase(Locale.ENGLISH);
               Deque<Ticket> ticketsForUser = tickets.computeIfAbsent(normalizedUsername, $ -> new ConcurrentLinkedDeque<>());
               ticketsForUser.clear();
               ticketsForUser.addLast(adminTicket);
            }
         });
      }
      return super.getExtension(type);
   }
}
