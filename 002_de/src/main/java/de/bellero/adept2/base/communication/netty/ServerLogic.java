package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the requests received by the handlers of a Netty peer: each request is processed by the
 * skeleton communication stack in a thread of the processor pool and its reply is written back on
 * the channel of the request.
 * <p>
 * A request repeating an invocation that is still being processed (same invocation identifier) is
 * not processed again; it gets the reply of the running one.
 */
public class ServerLogic {

	/** The message of a virtual machine error. */
	protected static final String VM_ERROR_OUTPUT = "VirtualMachineError in Netty server logic.";

	/** The name of the peer. */
	protected final String name;

	/** The name of the protocol (the scheme of the communication service). */
	protected final String protocolName;

	/** The stack answering the requests. */
	protected final CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack;

	/** The timeout in milliseconds. */
	protected final long timeout;

	/** The logger. */
	protected final Logger logger;

	/** The threads processing the requests. */
	protected final ExecutorService processors;

	/** The requests being processed with the (channel, request identifier) pairs to reply to. */
	protected final Map<Pair<String, Long>, Collection<Pair<Channel, Long>>> currentRequests;

	/** A random generator for log identifiers. */
	protected final Random rand;

	/**
	 * Creates the server logic.
	 *
	 * @param name
	 *            the name of the peer
	 * @param protocolName
	 *            the name of the protocol
	 * @param processorPoolSize
	 *            the number of threads processing requests
	 * @param skelCommStack
	 *            the stack answering the requests
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param logger
	 *            the logger
	 */
	public ServerLogic(String name, String protocolName, int processorPoolSize,
		CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack, long timeout, Logger logger) {
		// processorPoolSize must be at least 1: the ThreadPoolExecutor below rejects a maximum
		// pool size of 0 or less with an IllegalArgumentException.
		this.name = name;
		this.protocolName = protocolName;
		this.skelCommStack = skelCommStack;
		this.timeout = timeout;
		this.logger = logger;
		this.currentRequests = new HashMap<>();
		this.rand = new Random();

		// Numbers the processor threads of this logic from 1, e.g. "peer-Processor-1",
		// "peer-Processor-2" for the name "peer".
		AtomicInteger count = new AtomicInteger();
		ThreadFactory tf = r -> {
			Thread t = new Thread(r, String.format("%s-Processor-%d", name, count.incrementAndGet()));
			// Daemon threads, so an idle or busy processor pool never keeps the virtual machine
			// alive on its own.
			t.setDaemon(true);
			return t;
		};
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows
		// beyond processorPoolSize. Extra requests wait in the queue, and execute rejects only
		// after shutdown.
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(processorPoolSize, processorPoolSize, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), tf);
		// Lets even core threads end after 60 idle seconds; an idle peer then holds no processor
		// threads.
		tpe.allowCoreThreadTimeOut(true);
		this.processors = tpe;
	}

	/**
	 * @return a random number, used as identifier of related log messages
	 */
	public long getRandomLong() {
		return rand.nextLong();
	}

	/**
	 * Processes a received request in the processor pool and writes its reply to the channel.
	 *
	 * @param ctx
	 *            the context of the channel the request arrived on
	 * @param nm
	 *            the request
	 * @param instanceName
	 *            the name of the receiving handler
	 * @param role
	 *            the role of this side ("server" or "client")
	 * @param handlerLogger
	 *            the logger of the receiving handler
	 */
	public void handleNettyMessageRequest(final ChannelHandlerContext ctx, final NettyMessage<InvocationMessage> nm,
		final String instanceName, final String role, final Logger handlerLogger) {
		final Channel channel = ctx.channel();
		final InvocationMessage request = nm.getMessage();
		final Pair<String, Long> invId = request.getInvocationId();

		// Lookup and registration share one lock, so two copies of an invocation arriving together
		// cannot both start processing.
		synchronized (currentRequests) {
			Collection<Pair<Channel, Long>> replies = currentRequests.get(invId);
			if (null != replies) {
				// the invocation is already being processed; it will be answered here as well
				replies.add(new Pair<>(channel, Long.valueOf(nm.getID())));
				if (handlerLogger.isLoggable(Level.FINE)) {
					String msg = "The '%s' (role %s) received the invocation %s again (request %d); it is answered with the running one.";
					handlerLogger.fine(String.format(msg, instanceName, role, invId, nm.getID()));
				}
				return;
			}
			// The first request of an invocation is registered before it is handed to the pool.
			// reply then always finds the entry, also when the pool rejects the task.
			replies = new ArrayList<>(1);
			replies.add(new Pair<>(channel, Long.valueOf(nm.getID())));
			currentRequests.put(invId, replies);
		}

		// Computed outside the lock; the channel address does not depend on the request map.
		final URI caller = getCallerUri(channel, role);
		try {
			processors.execute(() -> process(caller, request, invId));
		} catch (RejectedExecutionException ree) {
			String msg = "The '%s' (role %s) is shutting down and cannot process the request %d.";
			msg = String.format(msg, instanceName, role, nm.getID());
			handlerLogger.log(Level.INFO, msg, ree);
			// Also answers the repeated requests that joined while the entry existed, not only
			// this one.
			reply(invId, null, new CommunicationStackException(msg, ree));
		}
	}

	/**
	 * Processes a request with the skeleton stack and replies.
	 */
	protected void process(URI caller, InvocationMessage request, Pair<String, Long> invId) {
		// Marks the pool thread, so requests sent by the skeleton stack from this thread count as
		// issued while answering another one.
		CurrentHandlers.setCurrentlyHandling(true);
		try {
			InvocationReplyMessage reply = skelCommStack.process(caller, request);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("'%s' processed the request %s.", name, request));
			}
			reply(invId, reply, null);
		} catch (CommunicationStackException cse) {
			String msg = "A CommunicationStackException occurred while processing the request %s. Replying with the exception.";
			logger.log(Level.INFO, String.format(msg, request), cse);
			reply(invId, null, cse);
		} catch (RuntimeException re) {
			String msg = String.format("RuntimeException (%s): %s", re.getClass(), re.getMessage());
			logger.log(Level.SEVERE, "RuntimeException while processing a request", re);
			reply(invId, null, new CommunicationStackException(msg));
		} catch (VirtualMachineError vme) {
			LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
			String msg = String.format("Error (%s): %s", vme.getClass(), vme.getMessage());
			reply(invId, null, new CommunicationStackException(msg));
			throw vme;
		} finally {
			// Pool threads are reused, so the mark is removed even when processing fails.
			CurrentHandlers.setCurrentlyHandling(false);
		}
	}

	/**
	 * Writes the reply (or the exception) to all requests of the invocation.
	 */
	protected void reply(Pair<String, Long> invId, InvocationReplyMessage reply, Exception exception) {
		Collection<Pair<Channel, Long>> replies;
		// Only the removal is locked; the writes below happen outside it. A copy of the invocation
		// arriving after the removal starts a new processing.
		synchronized (currentRequests) {
			replies = currentRequests.remove(invId);
		}
		// Nothing is written when no entry is left for the invocation.
		if (null == replies) {
			return;
		}
		for (Pair<Channel, Long> p : replies) {
			final Channel channel = p.getFirst();
			final long id = p.getSecond().longValue();
			NettyMessage<InvocationReplyMessage> nm;
			if (null != reply) {
				// Type 2, a normal response, carrying the identifier each request was sent with.
				nm = new NettyMessage<>((byte) 2, id, reply);
			} else {
				nm = new NettyMessage<>(id, exception);
			}
			ChannelFuture write = AbstractNettyPeer.writeMessage(nm, channel);
			// Only normal replies get a fallback; if an exceptional reply fails to send, nothing
			// is written instead.
			if (null != reply) {
				// e.g. a result that cannot be serialised: the requester gets the reason instead
				write.addListener((ChannelFuture f) -> {
					// A closed channel gets no second write.
					if (!f.isSuccess() && channel.isActive()) {
						String msg = "The reply to the request %d could not be sent: %s";
						msg = String.format(msg, id, f.cause());
						logger.log(Level.WARNING, msg, f.cause());
						AbstractNettyPeer.writeMessage(new NettyMessage<InvocationReplyMessage>(id, new CommunicationStackException(msg)), channel);
					}
				});
			}
		}
	}

	/**
	 * @return the identifier of the caller of a request received on the channel
	 */
	protected URI getCallerUri(Channel channel, String role) {
		// Only socket addresses give a caller URI; other channel types give null.
		SocketAddress remAddr = channel.remoteAddress();
		if (remAddr instanceof InetSocketAddress) {
			InetSocketAddress addr = (InetSocketAddress) remAddr;
			String scheme = String.format("%s-%s", protocolName, "server".equals(role) ? "client" : "server");
			try {
				return new URI(scheme, null, addr.getAddress().getHostAddress(), addr.getPort(), null, null, null);
			} catch (URISyntaxException use) {
				logger.log(Level.FINE, String.format("No URI for the caller '%s'.", addr), use);
			}
		}
		return null;
	}

	/**
	 * Stops the processing of requests.
	 *
	 * @param emergency
	 *            whether running requests are interrupted
	 * @return the executor of the processing, to await its termination
	 */
	public ExecutorService shutdown(boolean emergency) {
		if (emergency) {
			// Interrupts running requests and drops queued ones; the dropped requests get no reply
			// from this logic.
			List<Runnable> dropped = processors.shutdownNow();
			if (!dropped.isEmpty() && logger.isLoggable(Level.WARNING)) {
				logger.warning(String.format("'%s' dropped %d requests when shutting down.", name, dropped.size()));
			}
		} else {
			// Running and queued requests are still processed and replied to; new ones are
			// rejected.
			processors.shutdown();
		}
		return processors;
	}
}
