package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link CommunicationStackTerminator} which uses netty to communicate with the remote side of a client.
 */
public class ClientCommStackTerminator extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage> {

	/** The name of this object. */
	protected final String name;

	/** A random generator for random log ids. */
	protected final Random rand;

	/** The default amount of time to wait for connection and response for InvokeMessages as millisconds. */
	protected final int timeout;

	/** The ID of the client to send. */
	private final String clientId;

	/** A counter for generating unique handler ids. */
	private final AtomicLong handlerCount;

	/** Counter for generating (negative) ids for locally created reply messages. */
	protected final AtomicLong nextMessageId;

	/** An {@link AtomicBoolean} to tell whether this client has been invoked shutdown. */
	protected final AtomicBoolean shutdown;

	/** Synchronises the shutdown flag and the channel creation. */
	private final ReadWriteLock shutdownLock;
	/** Allows one writer for creation of channels OR multiple readers for channel retrieval. */
	private final ReadWriteLock channelStartLock;

	/** A mapping from host names to host names or IP addresses where netty should search for the server. */
	private final Map<String, String> hostMapping;

	/** A mapping from the authority of a {@link URI} to {@link Channel}. */
	protected final ConcurrentMap<String, Channel> channelCache;

	/** The handler objects for the sending of the messages on each channel. */
	protected final CurrentHandlers<InvocationReplyMessage> handlers;

	/** Objects of this class are locked while sending messages. */
	private final ObjectEqualityLockManager<Channel> channelWriting;

	/** The rest of the client. */
	protected final AbstractNettyClient client;

	/**
	 * Creates a new communication stack which actually sends messages between the client and the server.
	 * 
	 * @param client
	 *            The rest of the client.
	 * @param name
	 *            The name of this object.
	 * @param clientId
	 *            The ID of the client to send.
	 * @param timeout
	 *            The default amount of time to wait for connection and response as millisconds.
	 * @param shutdown
	 *            An {@link AtomicBoolean} to tell whether this client has been invoked shutdown.
	 * @param hostMapping
	 *            A mapping from host names to host names or IP addresses where netty should search for the server.
	 * @param channelCache
	 *            A mapping from {@link URI} to {@link Channel}. Please remove channel from this map yourself after you
	 *            closed them or while closing them.
	 * @param handlers
	 *            The handler objects for the sending of the messages on each channel.
	 * @param logService
	 *            The log service.
	 */
	protected ClientCommStackTerminator(AbstractNettyClient client, String name, String clientId, int timeout, AtomicBoolean shutdown,
						Map<String, String> hostMapping, ConcurrentMap<String, Channel> channelCache,
						CurrentHandlers<InvocationReplyMessage> handlers, LogService logService) {
		super(logService);

		this.name = name;
		this.rand = new Random();
		this.timeout = timeout;
		this.clientId = clientId;
		this.handlerCount = new AtomicLong();
		// Locally created replies count down from -1 and so never collide with the non-negative
		// handler ids.
		this.nextMessageId = new AtomicLong(-1);
		this.shutdown = shutdown;
		this.shutdownLock = new ReentrantReadWriteLock();
		this.channelStartLock = new ReentrantReadWriteLock();
		// A null mapping behaves like an empty one, so later lookups need no null check.
		this.hostMapping = null == hostMapping ? Collections.emptyMap() : hostMapping;

		this.channelCache = channelCache;
		this.handlers = handlers;

		try {
			Logger oelmLogger = logService.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
			this.channelWriting = new ObjectEqualityLockManager<>("Netty channel write lock", false, oelmLogger);
		} catch (InvocationTargetException ite) {
			String msg = "Can not instantiate object lock manager for synchronising creation"
							+ " of channels. There were problems instantiating the lock count manager and/or the channel locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}

		this.client = client;
	}

	@Override
	protected InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage input)
						throws CommunicationStackException {
		InvocationReplyMessage output = null;
		long id = -1;

		NettyResponseHandler<InvocationReplyMessage> responseHandler = null;
		Channel channel = null;
		boolean locked = false;
		long currentTimeout = timeout;
		boolean responseInterrupted = false;

		try {
			channel = this.getChannelForURI(remoteIdentifier);

			// Every request gets a fresh, increasing id, which is sent with the message and used
			// to match the reply to this handler.
			id = handlerCount.getAndIncrement();
			responseHandler = new NettyResponseHandler<>(id);
			// The handler is registered before the write so a fast reply cannot arrive unmatched.
			handlers.registerHandler(channel, responseHandler);

			try {
				// serialise writing on the channel
				channelWriting.getLockForObject(true, channel);
				locked = true;
			} catch (InterruptedException ie) {
				// The response may already have arrived before the interrupt, because the handler
				// was registered first. In that case the result is returned instead of failing the
				// call.
				output = responseHandler.getResult();
				Thread.currentThread().interrupt(); // immediately reset the interrupted state of the thread to not
													// mess with anything else

				if (null == output) {
					String msg = "Interrupted while waiting to lock the channel '%s' for writing."
									+ " Aborting sending the message (ID: %d) to '%s'.";
					msg = String.format(msg, channel, id, remoteIdentifier);
					logger.log(Level.WARNING, msg, ie);
					throw new CommunicationStackException(msg, ie);
				} // else: got the result
				return output;
			}

			if (logger.isLoggable(Level.FINE)) {
				String msg = String.format("Send request '%s' via channel '%s' for thread '%s'.", id, channel,
									Thread.currentThread().getName());
				logger.fine(msg);
			}

			ChannelFuture write = AbstractNettyPeer.writeMessage(new NettyMessage<>((byte) 1, id, input),
								channel);
			boolean writeSuccessful = false;
			boolean interrupted = false;
			boolean ready = false;
			boolean timeoutElapsed = false;

			while (!ready) {
				try {
					// Netty's await(long) takes milliseconds. The write counts as successful if it
					// completed, or if the response already arrived, since a reply proves the
					// request reached the peer.
					timeoutElapsed = !write.await(currentTimeout);
					writeSuccessful = !timeoutElapsed && (write.isSuccess() || responseHandler.isDone());
					ready = true;
				} catch (InterruptedException ie) {
					String msg = "Getting interrupted while waiting for successful write to '%s',"
										+ " reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier, 10);
					logger.log(Level.INFO, msg, ie);
					currentTimeout = 10 * 1000L;
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			if (!writeSuccessful) {
				// While this thread is handling a request, a failed write is turned into an
				// exceptional reply instead of an exception, and the channel is kept open;
				// otherwise the channel is closed and the caller gets an exception.
				boolean handling = handlers.isCurrentlyHandling();
				String consequences = "Closing channel.";
				long logId = rand.nextLong();
				Level logLevel = Level.INFO;

				if (handling) {
					logLevel = Level.FINER;
					consequences = "Currently handling a request therefore replying"
										+ " with expection in invocation reply message.";
					output = this.createExceptionalReplyMessage(remoteIdentifier, input, responseHandler, write,
										timeoutElapsed);
				}
				if (logger.isLoggable(logLevel)) {
					String msg = "Could not send the request '%s' to '%s'. %s  ID for related log messages: %d.";
					msg = String.format(msg, id, remoteIdentifier, consequences, logId);
					logger.log(logLevel, msg);
				}

				if (!handling) {
					AbstractNettyPeer.closeChannel(channel, timeout, logId, name, logger);
					String msg = "Could not send the request '%s' to '%s'. Closed channel. ID for related log messages: %d.";
					msg = String.format(msg, id, remoteIdentifier, logId);
					throw new CommunicationStackException(msg, write.cause());
				}
			}

			// The write lock is released before waiting for the response, so other requests can be
			// written on the same channel while this one is pending. The finally block releases
			// the lock only while locked is still true.
			try {
				channelWriting.unlockObject(true, channel);
				locked = false;
			} catch (LockException le) {
				String msg = "Could not release channel-write-lock for channel '%s' for sending request %d to '%s'."
									+ " This is a serious problem since we have locked it recently."
									+ " Sending was successful but all further messages may be blocked."
									+ " We try to receive the corresponding response.";

				msg = String.format(msg, channel, id, remoteIdentifier);
				logger.log(Level.SEVERE, msg, le);
			}

			// The next iterations of polling the result
			boolean valid = (null != output); // output was set when the write failed while handling a request
			while (!valid) {
				try {
					output = responseHandler.get(currentTimeout, TimeUnit.MILLISECONDS);
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Received response for request '%s' for Thread '%s'.";
						msg = String.format(msg, id, Thread.currentThread().getName());
						logger.fine(msg);
					}
					valid = true;
				} catch (InterruptedException ie) {
					String msg = "Getting interrupted while waiting for response from '%s',"
										+ " reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier, 10);
					logger.log(Level.INFO, msg, ie);
					currentTimeout = 10 * 1000L;
					responseInterrupted = true;
				}
			}

		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			String msg = "Cannot get the response from '%s' for request '%s', an Exception occurred:\n%s";
			msg = String.format(msg, remoteIdentifier, id, e.getMessage());
			CommunicationStackException cse;
			// A CommunicationStackException raised by the handler is rethrown unchanged rather
			// than wrapped a second time.
			if (!(cause instanceof CommunicationStackException)) {
				cse = new CommunicationStackException(msg, cause);
			} else {
				cse = (CommunicationStackException) cause;
			}
			throw cse;
		} catch (TimeoutException e) {
			// The response may have been set just as the timeout elapsed; only a missing result is
			// an error. The message reports the configured timeout, not the reduced one.
			output = responseHandler.getResult();
			if (output == null) {
				String msg = "Cannot get the response from '%s' for request '%s', the timeout of '%,d' [ms] elapsed!";
				msg = String.format(msg, remoteIdentifier, id, timeout);
				throw new CommunicationStackException(msg, e);
			} // else: we got it at the last moment
		} finally {
			// Runs on every exit path so that no handler remains registered for this channel. If
			// getting the channel failed, channel is still null and id is still -1.
			handlers.unregisterHandler(channel, id);
			if (locked) {
				try {
					channelWriting.unlockObject(true, channel);
				} catch (LockException le) {
					String msg = "Could not release channel-write-lock for channel '%s' for sending"
										+ " request %d to '%s'. This is a serious problem since we have"
										+ " locked it recently. Sending was successful but all further"
										+ " messages may be blocked.";
					msg = String.format(msg, channel, id, remoteIdentifier);
					logger.log(Level.SEVERE, msg, le);
				}
			}

			// An interrupt swallowed while waiting for the response is restored here, which
			// passes it on to the caller. The write loop
			// restores its own interrupt earlier, so the flag may be set twice, which is harmless.
			if (responseInterrupted) {
				Thread.currentThread().interrupt();
			}
		}

		return output;
	}

	/**
	 * Gets or creates a channel for the given URI.
	 * 
	 * @param remoteIdentifier
	 *            The URI to get the channel for.
	 * @return The channel for the URI.
	 * @throws CommunicationStackException
	 *             When there are problems during channel creation.
	 */
	protected Channel getChannelForURI(URI remoteIdentifier) throws CommunicationStackException {

		String endpointHost = remoteIdentifier.getHost();
		if (hostMapping.containsKey(endpointHost)) {
			endpointHost = hostMapping.get(endpointHost);
		}
		int endpointPort = remoteIdentifier.getPort();
		// URI.getPort() returns -1 when there is no port, and a port is required to connect.
		if (0 > endpointPort) {
			String msg = "Error: RemoteObjectIdentifier '%s' does not specify "
								+ "the required target communication port! Going to cancel communication!";
			msg = String.format(msg, remoteIdentifier);
			throw new CommunicationStackException(msg);
		}
		String authority = remoteIdentifier.getRawAuthority();

		// The mapping can also be keyed by the whole "host:port" authority. The mapped value must
		// then have the form "host:port": without a ':', indexOf returns -1 and substring throws.
		// The mapped authority becomes the cache key.
		if (hostMapping.containsKey(authority)) {
			authority = hostMapping.get(authority);
			int sep = authority.indexOf(':');
			endpointHost = StringTools.intern(authority.substring(0, sep));
			endpointPort = Integer.parseInt(authority.substring(sep + 1));
		} else {
			// Interning lets equal authorities share a single string instance used as the cache
			// key.
			authority = StringTools.intern(authority);
		}

		Channel channel;

		// double checked locking: start
		shutdownLock.readLock().lock(); // for shutdown
		try {
			if (shutdown.get()) {
				String msg = "Client '%s' is being shut down. Cannot retrieve channel for '%s'.";
				msg = String.format(msg, name, authority);
				throw new InternalServiceException(msg);
			}
			channelStartLock.readLock().lock(); // for channel creation
			try {
				channel = channelCache.get(authority);
			} finally {
				channelStartLock.readLock().unlock();
			}

			// An inactive cached channel is dropped. The two-argument remove only takes out this
			// exact channel, so a replacement put in concurrently by another thread survives.
			if (channel == null || !channel.isActive()) {
				if (null != channel) {
					channelCache.remove(authority, channel);
				}

				// The channel is created outside the channel write lock, so several threads may
				// create one at once. putIfAbsent below decides which channel is kept.
				channel = client.createChannelTo(endpointHost, endpointPort);

				channelStartLock.writeLock().lock();
				try { // only one thread at a time registers a newly created channel
					Channel concChannel = channelCache.putIfAbsent(authority, channel);

					if (null == concChannel) { // insert the channel if it's not there
						// The start message with the client id is written only by the thread whose
						// channel went into the cache, and is sent before any request can obtain
						// the channel, because readers are blocked by the write lock.
						if (null != clientId) {
							NettyMessage<InvocationMessage> nm = new NettyMessage<>((byte) 0, clientId);
							ChannelFuture write = AbstractNettyPeer.writeMessage(nm, channel);

							long currentTimeout = timeout;
							boolean writeSuccessful = false;
							boolean interrupted = false;
							boolean ready = false;

							while (!ready) {
								try {
									writeSuccessful = write.await(currentTimeout) && write.isSuccess();
									ready = true;
								} catch (InterruptedException ie) {
									String msg = "Getting interrupted while waiting for successful write of start message"
														+ " to '%s', reducing timeout to %d seconds and continuing waiting.";
									msg = String.format(msg, remoteIdentifier, 10);
									logger.log(Level.INFO, msg, ie);
									currentTimeout = 10 * 1000L;
									interrupted = true;
								}
							}
							if (interrupted) {
								Thread.currentThread().interrupt();
							}

							// On failure the channel is closed, but it stays in the cache. Later
							// callers find it inactive and remove it then.
							if (!writeSuccessful) {
								long logId = rand.nextLong();
								if (logger.isLoggable(Level.INFO)) {
									String msg = "Could not send start message to '%s'. Closing channel and aborting. ID for related log messages: %d.";
									msg = String.format(msg, remoteIdentifier, logId);
									logger.info(msg);
								}
								AbstractNettyPeer.closeChannel(channel, timeout, logId, name, logger);
								String msg = "Could not send start message to '%s'. Closed channel. ID for related log messages: %d.";
								msg = String.format(msg, remoteIdentifier, logId);
								throw new CommunicationStackException(msg, write.cause());
							}
						}
						// channel creation successful
					} else {
						// Someone has created the channel in the meantime (multiple clients to same URI).
						// Closing our channel and selecting the other one.
						long id = rand.nextLong();
						if (logger.isLoggable(Level.INFO)) {
							String msg = "Closing new channel '%s' (to %s:%d) since the channel '%s' has been"
												+ " created concurrently. Using the latter. ID for related log messages: %d.";
							logger.info(
												String.format(msg, channel, endpointHost, endpointPort, concChannel, id));
						}
						AbstractNettyPeer.closeChannel(channel, timeout, id, name, logger);
						channel = concChannel;
					}
				} finally {
					channelStartLock.writeLock().unlock(); // release channel create lock
				}
			}
		} finally {
			shutdownLock.readLock().unlock(); // shutdown true comes here to release the lock
		}

		return channel;
	}

	/**
	 * Creates an invocation reply message with the exception or indicating failure.
	 * 
	 * @param remoteIdentifier
	 *            The target identifier of the {@code input} message.
	 * @param input
	 *            The message to create the corresponding reply for.
	 * @param responseHandler
	 *            The response handler for the {@code input} message.
	 * @param writeFuture
	 *            The future for the writing process.
	 * @param timeoutElapsed
	 *            A flag indicating whether the problems occurred because of the timeout elapsing.
	 * @return The invocation reply message created from the objects.
	 */
	protected InvocationReplyMessage createExceptionalReplyMessage(URI remoteIdentifier, InvocationMessage input,
						java.util.concurrent.Future<?> responseHandler, Future<?> writeFuture, boolean timeoutElapsed) {
		Throwable t = null;

		// An exception from the response is preferred over the write failure, because it is more
		// specific. The response is only read when it is done, so get() does not block.
		if (responseHandler.isDone()) {
			try {
				responseHandler.get();
			} catch (ExecutionException ee) {
				t = ee.getCause();
			} catch (InterruptedException e) {
				// interrupted, the cause stays unknown
			}
		}
		if (null == t && writeFuture.isDone()) {
			t = writeFuture.cause();
		}

		if (null == t) {
			String msg;
			if (timeoutElapsed) {
				msg = "Sending message '%s' to '%s' failed. A timeout occurred,"
									+ " no more details available, have a look in the log of the remote peer.";
			} else {
				msg = "Sending message '%s' to '%s' failed. No more details available, have a look in the log of the remote peer.";
			}
			msg = String.format(msg, input, remoteIdentifier);

			t = new CommunicationStackException(msg);
		}

		Pair<String, Long> invocationId = input.getInvocationId();

		// The reply answers the input's message id and carries the exception, with 0 passed as the
		// next value.
		return new InvocationReplyMessage(invocationId.getFirst(), invocationId.getSecond(),
							nextMessageId.getAndDecrement(),
							input.getMessageID(), t, 0, input.getReplyAttributes(), input.getSessionToken());
	}

	@Override
	protected void shutdownStackLayer() {
		// Active handlers finish before the flag is set, so requests already in flight are not cut
		// off by the channel closing.
		handlers.awaitActiveHandlers();

		// The write lock waits until no getChannelForURI call is inside its critical section.
		// After it is released, no new channel can be cached, so the sweep below sees every
		// channel.
		shutdownLock.writeLock().lock();
		try {
			shutdown.set(true);
		} finally {
			shutdownLock.writeLock().unlock();
		}

		long await = 30; // seconds
		boolean successful = true;
		// A copy of the key set is iterated, because entries are removed from the cache as the
		// loop runs.
		Set<String> keys = new HashSet<>(channelCache.keySet());

		Map<Future<?>, String> closeFutures = new HashMap<>();

		for (String key : keys) {
			Channel channel = channelCache.remove(key);
			if (null != channel) {
				closeFutures.put(channel.close(), channel.toString());

				if (logger.isLoggable(Level.FINER)) {
					String msg = "About to close channel '%s' of '%s'.";
					msg = String.format(msg, key, name);
					logger.finer(msg);
				}
			}
		}

		// Closing of the channels is started before the client shuts down, so both proceed at
		// once. Each wait below is limited to 30 s.
		Pair<Future<?>, ExecutorService> pair = client.shutdownClient();

		for (Map.Entry<Future<?>, String> closeFuture : closeFutures.entrySet()) {
			try {
				closeFuture.getKey().get(await, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				successful = false;
				String msg = "Interrupted while waiting to close channel '%s' of '%s'. It might not be closed.";
				msg = String.format(msg, closeFuture.getValue(), name);
				logger.log(Level.WARNING, msg, ie);
			} catch (ExecutionException ee) {
				successful = false;
				String msg = "An exception occurred when closing channel '%s' of '%s'. It might not be closed.";
				msg = String.format(msg, closeFuture.getValue(), name);
				logger.log(Level.WARNING, msg, ee.getCause());
			} catch (TimeoutException te) {
				successful = false;
				String msg = "The channel '%s' of '%s' did not close in time. It might not be closed.";
				msg = String.format(msg, closeFuture.getValue(), name);
				logger.log(Level.WARNING, msg, te);
			}
		}

		if (null != pair) {
			try {
				pair.getFirst().get(await, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				successful = false;
				String msg = "Interrupted while waiting to shutdown executors of '%s'."
									+ " There might be some executors remaining.";
				msg = String.format(msg, name);
				logger.log(Level.WARNING, msg, ie);
			} catch (ExecutionException ee) {
				successful = false;
				String msg = "An exception occurred when shutting down executors of '%s'."
									+ " There might be some executors remaining.";
				msg = String.format(msg, name);
				logger.log(Level.WARNING, msg, ee.getCause());
			} catch (TimeoutException te) {
				successful = false;
				String msg = "The executors of '%s' did not shutdown in time."
									+ " There might be some executors remaining.";
				msg = String.format(msg, name);
				logger.log(Level.WARNING, msg, te);
			}

			// Waiting for executor termination only makes sense if every earlier step succeeded;
			// otherwise shutdown would block on executors already known to be in trouble.
			if (successful) {
				ExecutorTools.awaitTermination(pair.getSecond());
			}
		}

		if (successful) {
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Shutdown of '%s' succeeded.";
				msg = String.format(msg, name);
				logger.info(msg);
			}
		} else {
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Shutdown of '%s' failed! See the previous log entries for details.";
				msg = String.format(msg, name);
				logger.warning(msg);
			}
		}
	}

}
