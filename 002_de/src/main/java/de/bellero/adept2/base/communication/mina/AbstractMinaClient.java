/*
 * Request/response client over Apache MINA TCP sessions, optionally with TLS.
 * processInputAndReturn resolves a cached session for the URI's authority (getSessionForURI opens
 * and caches one if needed), registers a numbered response handler, writes a type-1 request under
 * a per-session write lock and blocks until the handler gets a result or an exception, or the wait
 * times out. notifyHandler and exceptionCaught complete the handler whose ID matches, and
 * sessionClosed fails every handler still registered for a closed session. Handler registrations
 * live in handlerIDCache, in a per-session ID set and in a thread-local, and are changed only
 * while synchronized on handlerIDCache. shutdownStackLayer waits for registrations to drain, flags
 * shutdown so no new sessions are handed out, then closes all cached sessions and disposes the
 * connector.
 */
package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.RecoverableProtocolDecoderException;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public abstract class AbstractMinaClient<I, O> extends CommunicationStackTerminator<I, O> implements IoHandler {

	/**
	 * Milliseconds; the same budget is used separately for connecting, for writing and for
	 * awaiting the response, so one request can wait up to about three times this value.
	 */
	private long timeout;

	/** Short timeout in case of interrupts */
	private static final int SHORT_TIMEOUT = 1000 * 10;

	/**
	 * Used here only to identify this client in log messages.
	 */
	protected final String name;

	/**
	 * When non-null, sent as a type-0 start message on every session this client creates and
	 * publishes in sessionCache.
	 */
	private final String clientID;

	/**
	 * Null when SSL is off; otherwise built from the configured keystore and handed to the TLS
	 * context.
	 */
	private final TrustManager[] trustManager;

	/**
	 * Source of request IDs; getAndIncrement makes the first request 0, then 1, 2 and so on for
	 * this instance.
	 */
	private final AtomicLong handlerCount;

	/** Is guarded by synchronization on the map. */
	protected final Map<Long, MinaResponseHandler<O>> handlerIDCache;

	/**
	 * Handler of the request the current thread is sending or awaiting; set on registration and
	 * cleared in the finally block of processInputAndReturn.
	 */
	private final ThreadLocal<MinaResponseHandler<O>> handlerThreadCache;

	/**
	 * Sessions assigned to their handlers so that these can be notified if the connection is closed.
	 */
	private final Map<IoSession, Set<Long>> handlerSessionCache;

	/**
	 * Keys may be bare host names (value is a host) or full authorities "host:port" (value must
	 * then contain a ':' followed by a port).
	 */
	private final Map<String, String> hostMapping;

	/**
	 * Keyed by the authority string after mapping; may be supplied by the caller and then shared
	 * with whoever fills it.
	 */
	private final ConcurrentMap<String, IoSession> sessionCache;

	/**
	 * Lookups take the read lock; publishing a new session and writing its start message take the
	 * write lock, so no other thread can obtain a fresh session before its start message is
	 * queued.
	 */
	private final ReadWriteLock sessionStartLock;

	/**
	 * Set once by shutdownStackLayer under the write lock of shutdownLock.
	 */
	private boolean shutdown;

	/**
	 * getSessionForURI holds the read lock for the whole lookup or creation, so shutdownStackLayer
	 * cannot flag shutdown and snapshot sessionCache while a session is half created.
	 */
	private final ReadWriteLock shutdownLock;

	/**
	 * Exclusive lock per session, so requests on one session are written one at a time while
	 * different sessions are written in parallel.
	 */
	private final ObjectEqualityLockManager<IoSession> sessionWriting;

	/**
	 * Single NIO connector for all outgoing sessions; its filter chain holds the optional
	 * "sslFilter" followed by "codec".
	 */
	private final SocketConnector connector;

	/** If this is true then we can open our own connections, otherwise not. */
	private final boolean canConnect;

	/**
	 * 
	 * @param timeout
	 *            to await a response from the Server.
	 * @param hostMapping
	 *            specify a mapping from remote host names in {@link RemoteObjectIdentifier URIs} to IP addresses
	 * @param log
	 *            the log service from which to obtain separately configured loggers for the Mina classes
	 */
	public AbstractMinaClient(long timeout, boolean useSSL, String sslCertFilePath, String sslCertFileName, String sslKeystorePass, String name, String clientID,
			Map<String, String> hostMapping, LogService log) throws AbortServiceException {
		// Passes null caches, handler and codec plus canConnect true, so this instance owns its
		// maps, receives its own IO events and relies on getProtocolCodecFactory for the codec.
		this(timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, name, clientID, hostMapping, null, null, null, null, true, log);
	}

	/**
	 * When sessionCache is given, handlerIDCache is taken from the caller as well; otherwise both
	 * maps are created here, which is only allowed if the client may connect itself.
	 */
	protected AbstractMinaClient(long timeout, boolean useSSL, String sslCertFilePath, String sslCertFileName, String sslKeystorePass, String name, String clientID,
			Map<String, String> hostMapping, ConcurrentMap<String, IoSession> sessionCache, IoHandler handler, Map<Long, MinaResponseHandler<O>> handlerIDCache,
			ProtocolCodecFactory codecFactory, boolean canConnect, LogService log) throws AbortServiceException {
		super(log);
		this.timeout = timeout;

		this.name = name;
		this.clientID = clientID;

		this.handlerCount = new AtomicLong();

		this.shutdown = false;
		this.shutdownLock = new ReentrantReadWriteLock();
		this.sessionStartLock = new ReentrantReadWriteLock();

		this.canConnect = canConnect;

		// An empty map lets getSessionForURI call containsKey without null checks.
		this.hostMapping = (null == hostMapping) ? Collections.emptyMap() : hostMapping;

		// Sharing these maps lets several clients use sessions and handlers registered by another
		// component.
		if (sessionCache != null) {
			this.sessionCache = sessionCache;
			this.handlerIDCache = handlerIDCache;
		} else {
			if (!canConnect) {
				throw new IllegalArgumentException(
						"This client is defined not to open connections, but also was not provided a cache to get connections from.");
			}
			this.sessionCache = new ConcurrentHashMap<String, IoSession>();
			this.handlerIDCache = new HashMap<Long, MinaResponseHandler<O>>();
		}

		// handlerSessionCache is never shared: it only tracks requests sent through this instance.
		this.handlerThreadCache = new ThreadLocal<MinaResponseHandler<O>>();
		this.handlerSessionCache = new HashMap<IoSession, Set<Long>>();

		try {
			Logger oelmLogger = log.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
			this.sessionWriting = new ObjectEqualityLockManager<IoSession>("Mina session write lock", false, oelmLogger);
		} catch (InvocationTargetException ite) {
			String msg = "Can not instantiate object lock manager for synchronising creation of IO sessions. There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}

		connector = new NioSocketConnector();
		// A supplied handler receives all IO events of this connector instead of this object.
		connector.setHandler(handler != null ? handler : this);

		if (!useSSL) {
			trustManager = null;
		} else {

			FileInputStream fis = null;
			// E.g. path "/etc/certs" and name "client.jks" give "/etc/certs/client.jks" on a
			// system whose separator is '/'.
			String fileDir = sslCertFilePath.concat(File.separator).concat(sslCertFileName);
			try {
				// The keystore only feeds the trust manager factory; no key managers are built, so
				// the client presents no certificate of its own.
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				fis = new FileInputStream(new File(fileDir));
				keyStore.load(fis, sslKeystorePass.toCharArray());
				fis.close();

				TrustManagerFactory tmf = SecurityTools.getTrustManagerFactory();
				tmf.init(keyStore);
				trustManager = tmf.getTrustManagers();

			} catch (KeyStoreException e) {
				String msg = "A KeyStoreException occurred while trying to initialise the TrustManager.";
				throw new ConfigurationException(msg, e);
			} catch (FileNotFoundException e) {
				String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
				throw new ConfigurationException(String.format(msg, fileDir), e);
			} catch (NoSuchAlgorithmException e) {
				String msg = "A NoSuchAlgorithmException occurred while trying to get the TrustManager.";
				throw new ConfigurationException(msg, e);
			} catch (CertificateException e) {
				String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			} catch (IOException e) {
				String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			} finally {
				// Runs on success and failure alike; a failed close aborts construction even
				// though the keystore loaded.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					String msg = "An IOException occurred while trying to close the FileInputStream used to read the SSL certificate.";
					throw new AbortServiceException(msg, e);
				}
			}

			try {
				SSLContext context = SecurityTools.getTLSContext();
				// Null key managers: the context authenticates the server only, using the trust
				// managers loaded above.
				context.init(null, this.trustManager, new SecureRandom());
				SslFilter filter = new SslFilter(context);
				// Client mode makes this side start the TLS handshake when a session opens.
				filter.setUseClientMode(true);
				// Added before the codec, so outgoing messages are encoded first and then
				// encrypted, and incoming bytes are decrypted before decoding.
				connector.getFilterChain().addLast("sslFilter", filter);
			} catch (KeyManagementException e) {
				String msg = "A KeyManagementException occurred while trying to initialise the SSLContext.";
				throw new AbortServiceException(msg, e);
			} catch (NoSuchAlgorithmException e) {
				String msg = "A NoSuchAlgorithmException occurred while trying to get the SSLContext from the TrustManager.";
				throw new AbortServiceException(msg, e);
			}
		}

		// The constructor argument wins; the overridable factory method is only the fallback.
		if (codecFactory == null) {
			codecFactory = this.getProtocolCodecFactory();
		}
		if (codecFactory == null) {
			String msg = "No codec factory provided when creating instance of '%s'. Either provide one in the constructor or override AbstractMinaClient.getProtocolCodecFactory().";
			throw new AbortServiceException(String.format(msg, this.getClass()));
		}

		// Without a codec the connector could not turn MinaMessage objects into bytes, hence the
		// abort above.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
	}

	/**
	 * Sends input as a request and blocks for the reply; interrupts never abort a wait once the
	 * request is written, they only shorten the remaining wait and are re-raised on the thread
	 * before returning.
	 */
	@Override
	protected O processInputAndReturn(URI remoteIdentifier, I input) throws CommunicationStackException {

		O output = null;
		// -1 marks that no ID has been drawn yet; it only shows up in messages when getting the
		// session fails.
		long id = -1;

		MinaResponseHandler<O> responseHandler = null;
		IoSession session = null;
		Set<Long> handlers = null;

		boolean locked = false;

		// Starts at the full timeout and drops to SHORT_TIMEOUT (10000 ms) after the first
		// interrupt, e.g. with a 60000 ms timeout an interrupt after 5 s leaves at most another 10
		// s per wait.
		long currentTimeout = timeout;
		boolean responseInterrupted = false;

		String msg;
		try {

			// Done before registration, so a failure here leaves handlers null and the finally
			// block has nothing to unregister.
			session = getSessionForURI(remoteIdentifier);

			id = this.handlerCount.getAndIncrement();
			responseHandler = new MinaResponseHandler<O>(id);

			// All three registrations happen under one lock so sessionClosed and removeHandler
			// never see a handler in one structure but not another.
			synchronized (handlerIDCache) {
				this.handlerIDCache.put(id, responseHandler);
				// Lets exceptionCaught find this handler when an error is raised on this thread
				// without identifying its message.
				this.handlerThreadCache.set(responseHandler);

				handlers = this.handlerSessionCache.get(session);
				if (handlers == null) {
					handlers = new HashSet<Long>();
					this.handlerSessionCache.put(session, handlers);
				}
				handlers.add(id);
			}

			// only one thread at a time writes into the same session
			try {
				// Holding this lock across write and await keeps messages from different threads
				// from interleaving on one session.
				this.sessionWriting.getLockForObject(true, session);
				locked = true;
			} catch (InterruptedException ie) {
				// Returns a result that is already present; otherwise gives up, since nothing has
				// been written yet; the interrupt flag is restored in both cases.
				output = responseHandler.getResult();
				Thread.currentThread().interrupt();
				if (output == null) {
					String interruptMsg = "Interrupted while waiting to lock the session '%s' for writing. Aborting sending the message (ID: %d) to '%s'.";
					interruptMsg = String.format(interruptMsg, session, id, remoteIdentifier);
					logger.log(Level.WARNING, interruptMsg, ie);
					throw new CommunicationStackException(interruptMsg, ie);
				} else {
					// there still was a response, handle that one...
					return output;
				}
			}

			msg = String.format("Send request '%s' via session '%s' for thread '%s'.", id, session, Thread.currentThread().getName());
			logger.fine(msg);

			// Type 1 marks a request; the ID lets the reply be matched back to responseHandler.
			WriteFuture write = AbstractMinaServer.writeMessage(new MinaMessage<I>((byte) 1, id, input), session);

			boolean writeSuccessful = false;
			// remember interrupts while waiting and restore the flag afterwards
			boolean interrupted = false;
			boolean ready = false;
			// Repeats only after an interrupt, each retry with the short timeout.
			while (!ready) {
				try {

					// the handler may already have the response while writing, which also counts as success
					writeSuccessful = write.await(currentTimeout) && (write.isWritten() || responseHandler.isDone());
					ready = true;
				} catch (InterruptedException ie) {
					msg = "Getting interrupted while waiting for successful write to '%s', reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier, SHORT_TIMEOUT / 1000);
					logger.log(Level.INFO, msg, ie);
					currentTimeout = SHORT_TIMEOUT;
					interrupted = true;
				}
			}
			// restore the interrupt flag
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			// The session is closed so later requests open a fresh one; the write lock is still
			// held here and released in the finally block.
			if (!writeSuccessful) {

				session.closeOnFlush();
				msg = "Could not send the request '%s' to '%s'. Closed session.";
				msg = String.format(msg, id, remoteIdentifier);
				throw new CommunicationStackException(msg);
			}

			try {
				// Released right after the write, so other requests can use the session while this
				// one waits for its reply.
				this.sessionWriting.unlockObject(true, session);
				locked = false;
			} catch (LockException le) {
				msg = "Could not release session-write-lock for session '%s' for sending request %d to '%s'."
						+ " This is a serious problem since we have locked it  recently."
						+ " Sending was successful but all further messages may be blocked. We try to receive the corresponding response.";
				msg = String.format(msg, session, id, remoteIdentifier);
				logger.log(Level.SEVERE, msg, le);
			}

			boolean valid = false;
			// An interrupt only sets the short timeout and restarts the wait; responseInterrupted
			// makes the finally block restore the flag.
			do {
				try {

					// Throws TimeoutException when nothing arrives in time and ExecutionException
					// when the handler was completed with a throwable.
					output = responseHandler.get(currentTimeout, TimeUnit.MILLISECONDS);

					msg = String.format("Received response for request '%s' for Thread '%s'.", id, Thread.currentThread().getName());
					logger.fine(msg);
					valid = true;
				} catch (InterruptedException ie) {
					msg = "Getting interrupted while waiting for response from '%s', reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier, SHORT_TIMEOUT / 1000);
					logger.log(Level.INFO, msg, ie);
					currentTimeout = SHORT_TIMEOUT;
					responseInterrupted = true;
				}
			} while (!valid);
		} catch (ExecutionException e) {

			// A CommunicationStackException cause, such as the one sessionClosed sets, is rethrown
			// unchanged; any other cause is wrapped.
			Throwable cause = e.getCause();

			String executionMsg = "Cannot get the response from '%s' for request '%s', an Exception occurred:\n%s";
			executionMsg = String.format(executionMsg, remoteIdentifier, id, e.getMessage());

			logger.log(Level.INFO, executionMsg, cause);

			CommunicationStackException cse;
			if (!(cause instanceof CommunicationStackException)) {
				cse = new CommunicationStackException(executionMsg, cause);
			} else {
				cse = (CommunicationStackException) cause;
			}

			throw cse;
		} catch (TimeoutException e) {

			// get possible response, one could have been found before returning null
			output = responseHandler.getResult();

			if (output == null) {

				String timeoutMsg = "Cannot get the response from '%s' for request '%s', the timeout of '%s' [ms] elapsed!";
				timeoutMsg = String.format(timeoutMsg, remoteIdentifier, id, timeout);
				logger.log(Level.INFO, timeoutMsg, e);

				throw new CommunicationStackException(timeoutMsg, e);
			} else {
				// there still was a response, handle that one...
				return output;
			}
		} finally {

			// Unregisters on every exit path; the empty session set is dropped so
			// handlerSessionCache does not keep closed sessions.
			synchronized (handlerIDCache) {
				if (handlers != null) {
					handlers.remove(id);
					if (handlers.size() <= 0) {
						handlerSessionCache.remove(session);
					}
				}

				handlerIDCache.remove(id);
				// Wakes shutdownStackLayer, which waits on this map until no request is
				// registered.
				if (handlerIDCache.isEmpty()) {
					handlerIDCache.notifyAll();
				}
				handlerThreadCache.remove();
			}

			// Still true when the write failed, when an exception left the section before the
			// unlock, or when the earlier unlock threw.
			if (locked) {
				try {
					this.sessionWriting.unlockObject(true, session);
				} catch (LockException le) {
					msg = "Could not release session-write-lock for session '%s' for sending request %d to '%s'."
							+ " This is a serious problem since we have locked it  recently."
							+ " Sending was successful but all further messages may be blocked.";
					msg = String.format(msg, session, id, remoteIdentifier);
					logger.log(Level.SEVERE, msg, le);
				}
			}

			// an interrupt while waiting for the response is passed on, so set the flag again
			if (responseInterrupted) {
				Thread.currentThread().interrupt();
			}
		}

		return output;
	}

	/**
	 * Maps the URI to a connected session, reusing a cached one or connecting. E.g. for authority
	 * "srv:4000" with hostMapping {"srv" -> "backend"} it connects to backend:4000 under key
	 * "srv:4000"; with {"srv:4000" -> "backend:5000"} it connects to backend:5000 under key
	 * "backend:5000".
	 */
	protected IoSession getSessionForURI(URI remoteObjectIdentifier) throws CommunicationStackException {

		String endpointHost = remoteObjectIdentifier.getHost();
		if (hostMapping.containsKey(endpointHost)) {
			endpointHost = hostMapping.get(endpointHost);
		}

		int endpointPort = remoteObjectIdentifier.getPort();
		// The port is checked on the original URI, so it must carry a port even when the authority
		// is remapped.
		if (endpointPort < 0) {
			String errorMessage = String
					.format("Error: RemoteObjectIdentifier '%s' does not specify the required target communication port! Going to cancel communication!", remoteObjectIdentifier);
			logger.info(errorMessage);
			throw new CommunicationStackException(errorMessage);
		}

		String authority = remoteObjectIdentifier.getRawAuthority();
		if (hostMapping.containsKey(authority)) {
			authority = hostMapping.get(authority);

			// The mapped value must contain ':'; its host and port replace any result of the
			// host-only mapping above.
			int sep = authority.indexOf(':');
			endpointHost = StringTools.intern(authority.substring(0, sep));
			endpointPort = Integer.parseInt(authority.substring(sep + 1));
		} else {
			// intern the authority since we will use it as key in the sessions map for the outgoing connections
			authority = StringTools.intern(authority);
		}

		// Checked under the read lock so no session is created after shutdownStackLayer has set
		// the flag.
		shutdownLock.readLock().lock();
		try {

			if (shutdown) {
				String msg = "Client is being shut down. Cannot retrieve session for '%s'.";
				throw new InternalServiceException(String.format(msg, authority));
			}

			IoSession session;

			// Blocks while another thread holds the write lock to publish a new session, so that
			// session is never returned before its start message is queued.
			sessionStartLock.readLock().lock();
			try {
				session = sessionCache.get(authority);
			} finally {
				sessionStartLock.readLock().unlock();
			}
			// no open connection, so just establish it
			if (session == null || session.isClosing() || !session.isConnected()) {

				if (session != null) {
					// The two-argument remove drops only this stale instance, not a replacement
					// another thread may have put meanwhile.
					sessionCache.remove(authority, session);
				}

				// A client that may not connect depends on the owner of the shared cache to supply
				// sessions.
				if (!canConnect) {
					String msg = String.format("The connection was closed by the client '%s'.", remoteObjectIdentifier);
					throw new CommunicationStackException(msg);
				}

				SocketAddress address = new InetSocketAddress(endpointHost, endpointPort);

				// Open connection.
				ConnectFuture future;
				try {
					future = connector.connect(address);
				} catch (UnresolvedAddressException uae) {
					String msg = String.format("Could not resolve address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, uae);
				}
				// Catches a connect that already failed before waiting starts.
				if (future.getException() != null) {
					String msg = String.format("An exception occurred while trying to connect to address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, future.getException());
				}

				if (logger.isLoggable(Level.INFO)) {
					String msg = "Creating new connection to '%s'.";
					logger.info(String.format(msg, address));
				}

				long currentTimeout = timeout;

				boolean writeSuccessful = false;
				// remember interrupts while waiting and restore the flag afterwards
				boolean interrupted = false;
				// The flag marks that the connect wait is over, not a write. If await times out,
				// the connect is cancelled and the request fails; if cancel has no effect because
				// the connect finished meanwhile, the code goes on to fetch the session.
				while (!writeSuccessful) {
					try {

						boolean completed = future.await(currentTimeout);
						if (!completed) {
							future.cancel();
							if (future.isCanceled()) {
								String msg = "A timeout occurred while trying to connect to '%s'.";
								msg = String.format(msg, address);
								throw new CommunicationStackException(msg);
							}
						}
						writeSuccessful = true;
					} catch (InterruptedException ie) {
						String msg = "Getting interrupted while waiting for connecting to '%s', reducing timeout to %d seconds and continuing waiting.";
						msg = String.format(msg, remoteObjectIdentifier, SHORT_TIMEOUT / 1000);
						logger.log(Level.INFO, msg, ie);
						currentTimeout = SHORT_TIMEOUT;
						interrupted = true;
					}
				}
				// restore the interrupt flag
				if (interrupted) {
					Thread.currentThread().interrupt();
				}

				try {

					// Throws RuntimeIoException when the connect attempt ended in failure.
					session = future.getSession();

					if (logger.isLoggable(Level.INFO)) {
						String msg = "Created new session '%s'/connected to '%s'.";
						logger.info(String.format(msg, session, address));
					}
				} catch (RuntimeIoException e) {

					String msg = String.format("Exception while trying to get the session for '%s'!", remoteObjectIdentifier);
					throw new CommunicationStackException(msg, e);

				} catch (UnresolvedAddressException uae) {
					String msg = String.format("Could not resolve address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, uae);
				}

				// Two threads may have connected to the same authority at once; putIfAbsent keeps
				// the first session, and only that one gets the start message.
				this.sessionStartLock.writeLock().lock();
				try {

					IoSession concSession = this.sessionCache.putIfAbsent(authority, session);
					if (concSession == null) {

						if (this.clientID != null) {
							// write the start message with the ID
							AbstractMinaServer.writeMessage(new MinaMessage<I>((byte) 0, this.clientID), session);
						}
					} else {

						if (logger.isLoggable(Level.INFO)) {
							String msg = "Closing new session '%s' (to address '%s') since the session '%s' has been created concurrently. Using the latter.";
							logger.info(String.format(msg, session, address, concSession));
						}
						// The losing thread closes its own extra connection and uses the cached
						// session.
						session.closeNow();
						session = concSession;
					}
				} finally {
					this.sessionStartLock.writeLock().unlock();
				}
			}
			return session;
		} finally {
			shutdownLock.readLock().unlock();
		}
	}

	/**
	 * Returns a protocol codec factory for encoding and decoding, if needed. The default implementation returns null. Subclasses may override it.
	 * 
	 * @return the protocol codec factory or null
	 */
	protected ProtocolCodecFactory getProtocolCodecFactory() {
		return null;
	}

	/**
	 * True only while the calling thread is inside processInputAndReturn for the request with this
	 * ID.
	 */
	public boolean isCurrentlyHandling(long id) {
		MinaResponseHandler<O> handler = this.handlerThreadCache.get();
		return null != handler && id == handler.getId();
	}

	/**
	 * Waits for in-flight requests, blocks new session lookups, then closes every cached session
	 * and waits for each close to finish before disposing the connector.
	 */
	@Override
	protected void shutdownStackLayer() {

		synchronized (handlerIDCache) {

			// Waits for one notification from processInputAndReturn's finally block; interrupts
			// are swallowed so connections are not closed while requests are still running.
			if (!handlerIDCache.isEmpty()) {
				boolean terminated = false;
				while (!terminated) {
					try {
						handlerIDCache.wait();
						terminated = true;
					} catch (InterruptedException e) {
						// keep waiting to avoid closing connections while
						// work is still ongoing
					}
				}
			}
		}

		shutdownLock.writeLock().lock();
		try {
			shutdown = true;
		} finally {
			shutdownLock.writeLock().unlock();
		}

		// Iterates over a copy of the keys; remove returns null when another thread already took
		// the session, which is then skipped.
		Set<String> keys = new HashSet<String>(this.sessionCache.keySet());
		Set<IoSession> sessions = new HashSet<IoSession>(keys.size());
		for (String key : keys) {

			IoSession session = this.sessionCache.remove(key);

			if (session != null) {

				sessions.add(session);
				session.closeOnFlush();

				String msg = String.format("%s closed session '%s'.", name, key);
				logger.finer(msg);
			}

		}

		for (IoSession session : sessions) {
			// Closes run in parallel via closeOnFlush above; only then does the code wait on each,
			// ignoring interrupts.
			session.getCloseFuture().awaitUninterruptibly();
		}

		// true makes dispose wait for the connector's IO threads to terminate.
		this.connector.dispose(true);
	}

	/**
	 * 
	 * @return a handler if there is one for the given ID (the returned handler is no longer registered)
	 */
	protected MinaResponseHandler<O> removeHandler(long id, IoSession session) {

		// Removes the ID from both the ID map and the session's set; sessionClosed calls this
		// while already holding the same monitor, which Java monitors allow.
		MinaResponseHandler<O> ret;

		synchronized (handlerIDCache) {

			ret = this.handlerIDCache.remove(id);

			Set<Long> handlers = this.handlerSessionCache.get(session);
			if (handlers != null) {
				handlers.remove(id);
				if (handlers.size() <= 0) {
					this.handlerSessionCache.remove(session);
				}
			}
		}

		return ret;
	}

	/**
	 * Notify the caller depending on the message type, ie, whether it is an exception the corresponding exception gets raised or the response will be returned.
	 * 
	 * @param message
	 *            the received message
	 * @param session
	 *            the IO session from which the message was received
	 */
	protected void notifyHandler(MinaMessage<O> message, IoSession session) {

		String msg = "";
		long id = message.getID();

		// Removing first means a reply can complete its handler only once; a later duplicate finds
		// none and is just logged.
		MinaResponseHandler<O> handler = removeHandler(id, session);

		if (handler == null) {
			msg = String.format("The response handler for request '%s' is missing! Timeout reached?", id);
			logger.info(msg);
		} else {

			// 2: response, 3: exceptional response
			if (message.getType() == 2) {

				// The log text is only built when FINEST is enabled, so at other levels msg stays
				// empty and nothing is logged.
				if (logger.isLoggable(Level.FINEST)) {
					msg = "The %s received a response message with ID '%s'. Notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id);
				}

				handler.setResult(message.getMessage());
			} else if (message.getType() == 3) {

				if (logger.isLoggable(Level.FINEST)) {
					msg = "The %s received an exceptional response message with ID '%s'. Notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id);
				}

				handler.setThrowable(message.getException());
			} else {

				if (logger.isLoggable(Level.FINEST)) {
					msg = "The %s received a response message with ID '%s' of unknown type %d. Not notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id, message.getType());
				}
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(msg);
			}
		}
	}

	/**
	 * Subclasses decode what arrives and may pass replies to notifyHandler.
	 */
	public abstract void messageReceived(IoSession session, Object message) throws CommunicationStackException;

	/**
	 * Finds the message an exception belongs to: codec exceptions carry it, otherwise the session
	 * attribute keyed by the current thread is used, which may be null.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {

		MinaMessage<?> mm = null;
		if (cause instanceof ProtocolDecoderException) {
			ProtocolDecoderException pde = (ProtocolDecoderException) cause;
			mm = pde.getMinaMessage();
		} else if (cause instanceof ProtocolEncoderException) {
			ProtocolEncoderException pee = (ProtocolEncoderException) cause;
			mm = pee.getMinaMessage();
		} else {
			// otherwise look up the message stored in the session for the current thread
			mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());
		}

		exceptionCaught(session, cause, mm);
	}

	/**
	 * Fails the handler of mm; without mm it falls back to the handler registered by the current
	 * thread.
	 */
	public void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm) {

		// A non-recoverable decode error leaves the stream unusable, so the session is closed and
		// mm dropped, making the thread-local fallback below apply.
		if (cause instanceof org.apache.mina.filter.codec.ProtocolDecoderException && !(cause instanceof RecoverableProtocolDecoderException)) {
			// close non-recoverable session
			String msg = "The MinaClient could not decode a received message. Closing the session '%s'.";
			logger.log(Level.SEVERE, String.format(msg, session), cause);
			session.closeOnFlush();

			mm = null;
		}

		if (mm != null) {
			MinaResponseHandler<O> handler = removeHandler(mm.getID(), session);

			if (handler != null) {
				handler.setThrowable(cause);
			} else {

				String msg = String.format("The response handler for request '%s' is missing! Timeout reached?", mm.getID());
				logger.info(msg);
			}
		} else {

			MinaResponseHandler<O> handler;

			// Read and removal happen under one lock so the handler cannot be unregistered in
			// between; a handler is only found when the exception is raised on a thread inside
			// processInputAndReturn.
			synchronized (this.handlerIDCache) {
				handler = this.handlerThreadCache.get();

				if (handler != null) {
					removeHandler(handler.getId(), session);
				}
			}

			if (handler != null) {
				handler.setThrowable(cause);
			} else {

				String msg = String.format("'%s' caught an exception for session '%s'. The corresponding handler could not be retrieved.", name, session);
				logger.log(Level.SEVERE, msg, cause);
			}
		}

	}

	/**
	 * Logs only; known MinaMessage types at FINEST, an unknown type at WARNING, and
	 * non-MinaMessage objects at FINE.
	 */
	public void messageSent(IoSession session, Object message) throws CommunicationStackException {

		String msg;
		Level level;

		if (message instanceof MinaMessage) {

			MinaMessage<?> mm = (MinaMessage<?>) message;

			// 0: start, 1: request, 2: response, 3: exceptional response
			switch (mm.getType()) {

			case 0:
				msg = String.format("The %s sent a start message with the identifier '%s'", name, mm.getClientID());
				level = Level.FINEST;
				break;

			case 1:
				msg = String.format("The %s sent a request message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;

			case 2:
				msg = String.format("The %s sent a response message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;

			case 3:
				msg = String.format("The %s sent an exceptional response message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;

			default:
				msg = String.format("The %s sent a MinaMessage with an unexpected type (%s)", name, mm.getType());
				level = Level.WARNING;
				break;
			}
		} else {
			msg = String.format("The %s sent a message with an unexpected message type (%s)!", name, message.getClass().getName());
			level = Level.FINE;
		}

		logger.log(level, msg);
	}

	/**
	 * Outside shutdown, fails every handler still registered for the session so waiting requests
	 * end at once instead of timing out.
	 */
	public void sessionClosed(IoSession session) throws CommunicationStackException {

		if (!shutdown) {

			Collection<MinaResponseHandler<O>> sessHandlers;

			// copy the IDs since removeHandler() modifies the set
			synchronized (handlerIDCache) {

				Set<Long> handlers = handlerSessionCache.get(session);

				if (handlers != null && handlers.size() > 0) {

					sessHandlers = new HashSet<MinaResponseHandler<O>>(handlers.size());
					// Iterates over a copy because removeHandler changes this set and may remove
					// it from handlerSessionCache.
					for (Long id : new HashSet<Long>(handlers)) {
						sessHandlers.add(removeHandler(id, session));
					}
				} else {
					sessHandlers = Collections.emptySet();
				}
			}

			String msg = "Session '%s' has been closed by the server.";
			msg = String.format(msg, session);
			CommunicationStackException cse = new CommunicationStackException(msg);

			for (MinaResponseHandler<O> handler : sessHandlers) {

				handler.setThrowable(cse);
			}

			msg = "The session (%s) was closed on side of '%s'! Notified %s waiting handlers. Please check the server and/or the client log for the cause.";
			msg = String.format(msg, session, name, sessHandlers.size());

			// Warns only when requests were actually cut off; an idle session closing is logged at
			// INFO.
			if (sessHandlers.size() > 0) {
				logger.warning(msg);
			} else {
				logger.info(msg);
			}
		} else {

			String msg = "The session (%s) was closed on side of '%s' when shutting down!";
			logger.info(String.format(msg, session, name));
		}
	}

	/**
	 * A half-closed session is closed outright, which leads MINA to call sessionClosed and fail
	 * any pending handlers.
	 */
	public void inputClosed(IoSession ioSession) throws Exception {
		ioSession.closeNow();
	}

	public void event(IoSession session, FilterEvent event) throws Exception {
		// Filter events (e.g. of the SSL filter) need no handling; they are only logged.
		String msg = String.format("The session (%s) got the filter event '%s' on side of '%s'.", session, event, name);
		logger.finer(msg);
	}

	/**
	 * The remaining lifecycle callbacks only log; sessions are registered in getSessionForURI, not
	 * here.
	 */
	public void sessionCreated(IoSession session) throws CommunicationStackException {

		String msg = String.format("The session (%s) was created on side of '%s'!", session, name);
		logger.fine(msg);
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws CommunicationStackException {

		String msg = String.format("The session (%s) is idle/in status (%s) on side of '%s'.", session, status, name);
		logger.finer(msg);
	}

	public void sessionOpened(IoSession session) throws CommunicationStackException {

		String msg = String.format("The session (%s) was opened on side of '%s'!", session, name);
		logger.fine(msg);
	}

}
