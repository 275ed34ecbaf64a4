package de.bellero.adept2.base.communication.netty.common;

import de.bellero.adept2.base.communication.CommunicationStackException;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The response handlers of the requests currently waiting for their responses, per channel.
 * <p>
 * A request is active from {@link #registerHandler(Channel, NettyResponseHandler)} until
 * {@link #unregisterHandler(Channel, long)}; its handler can be removed before by the arrival of the
 * response ({@link #removeHandler(Channel, long)}) or the closing of the channel
 * ({@link #notifyChannelClosed(Channel, String, Logger)}).
 *
 * @param <T>
 *            the type of the responses
 */
public class CurrentHandlers<T> {

	/** Marks the threads that are processing a received request. */
	private static final ThreadLocal<Boolean> HANDLING = new ThreadLocal<>();

	/** The handlers waiting for a response, per channel and request identifier. */
	private final ConcurrentMap<Channel, ConcurrentMap<Long, NettyResponseHandler<T>>> waiting;

	/** The number of active requests; guarded by this object. */
	private int active;

	/**
	 * Creates an empty set of handlers.
	 */
	public CurrentHandlers() {
		this.waiting = new ConcurrentHashMap<>();
		this.active = 0;
	}

	/**
	 * Marks (or unmarks) the current thread as processing a received request.
	 *
	 * @param handling
	 *            whether the current thread starts (<code>true</code>) or ends processing a request
	 */
	public static void setCurrentlyHandling(boolean handling) {
		if (handling) {
			HANDLING.set(Boolean.TRUE);
		} else {
			// Removed rather than set to false, so a pool thread keeps no value after processing.
			HANDLING.remove();
		}
	}

	/**
	 * @return whether the current thread is processing a received request, i.e., a request sent
	 *         now is issued while answering another one
	 */
	public boolean isCurrentlyHandling() {
		// Reads the static thread-local, so the answer is the same for every instance on one
		// thread.
		return Boolean.TRUE.equals(HANDLING.get());
	}

	/**
	 * Registers the handler of a request to be sent on the channel.
	 *
	 * @param channel
	 *            the channel
	 * @param handler
	 *            the handler
	 */
	public void registerHandler(Channel channel, NettyResponseHandler<T> handler) {
		// The map of a channel is created on its first request and stays until notifyChannelClosed
		// removes it.
		waiting.computeIfAbsent(channel, c -> new ConcurrentHashMap<>()).put(handler.getId(), handler);
		// The count is guarded by this monitor because awaitActiveHandlers waits on it.
		synchronized (this) {
			active++;
		}
	}

	/**
	 * Removes the handler of the request, which has got its response.
	 *
	 * @param channel
	 *            the channel the response arrived on
	 * @param id
	 *            the identifier of the request
	 * @return the handler, <code>null</code> if it is no longer registered
	 */
	public NettyResponseHandler<T> removeHandler(Channel channel, long id) {
		Map<Long, NettyResponseHandler<T>> handlers = waiting.get(channel);
		return null == handlers ? null : handlers.remove(id);
	}

	/**
	 * Ends a request registered before; a handler not yet removed is removed. Nothing happens for a
	 * request that has not been registered (<code>null</code> channel or negative identifier).
	 *
	 * @param channel
	 *            the channel
	 * @param id
	 *            the identifier of the request
	 */
	public void unregisterHandler(Channel channel, long id) {
		// Every registerHandler needs exactly one matching call here with a valid channel and
		// identifier. Otherwise active drifts, and awaitActiveHandlers blocks for ever or returns
		// early.
		if (null == channel || 0 > id) {
			return;
		}
		Map<Long, NettyResponseHandler<T>> handlers = waiting.get(channel);
		if (null != handlers) {
			// the map of the channel stays until the channel is closed
			handlers.remove(id);
		}
		synchronized (this) {
			active--;
			// Wakes awaitActiveHandlers once the last active request has ended.
			if (0 >= active) {
				notifyAll();
			}
		}
	}

	/**
	 * Fails all requests waiting on the closed channel.
	 *
	 * @param channel
	 *            the closed channel
	 * @param name
	 *            the name of the peer, for the messages
	 * @param logger
	 *            the logger
	 */
	public void notifyChannelClosed(Channel channel, String name, Logger logger) {
		// Removing the whole map means a later request on the same channel gets a fresh map. The
		// active count is unchanged; each request still ends with unregisterHandler.
		Map<Long, NettyResponseHandler<T>> handlers = waiting.remove(channel);
		if (null == handlers || handlers.isEmpty()) {
			return;
		}
		String msg = "The channel '%s' of '%s' has been closed before the response arrived.";
		CommunicationStackException cse = new CommunicationStackException(String.format(msg, channel, name));
		int count = 0;
		for (NettyResponseHandler<T> handler : handlers.values()) {
			// Handlers that already have their response ignore this exception.
			handler.setThrowable(cse);
			count++;
		}
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning(String.format("Notified %d waiting handlers of '%s' about the closed channel '%s'.", count, name, channel));
		}
	}

	/**
	 * Waits until no request is active any more.
	 */
	public synchronized void awaitActiveHandlers() {
		boolean interrupted = false;
		// wait releases the monitor, so registerHandler and unregisterHandler can still change the
		// count.
		while (0 < active) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// keep waiting to not close channels while requests are still running
				interrupted = true;
			}
		}
		// The interrupt is restored only after no request is active any more.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
