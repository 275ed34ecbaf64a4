package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The handler of the client side of a channel: it passes the (exceptional) responses to the
 * handlers of the waiting requests and fails them when the channel closes.
 */
public class ClientHandler extends AbstractHandler {

	/** The handlers of the waiting requests. */
	protected final CurrentHandlers<InvocationReplyMessage> handlers;

	/** Whether the client is being shut down. */
	protected final AtomicBoolean shutdown;

	/** A random generator for log identifiers. */
	protected final Random rand;

	/**
	 * @param instanceName
	 *            the name of the client
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param handlers
	 *            the handlers of the waiting requests
	 * @param shutdown
	 *            whether the client is being shut down
	 * @param logService
	 *            the log service
	 */
	public ClientHandler(final String instanceName, final long timeout, final CurrentHandlers<InvocationReplyMessage> handlers,
		final AtomicBoolean shutdown, final LogService logService) {
		super(logService, instanceName, timeout);
		this.handlers = handlers;
		this.shutdown = shutdown;
		this.rand = new Random();
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object message) throws Exception {
		// A message that is no NettyMessage throws here. The exception reaches exceptionCaught of
		// this handler, which closes the channel.
		final NettyMessage<InvocationReplyMessage> nm = toNettyMessage(message);

		switch (nm.getType()) {
			case 2: // Response
			case 3: // Exceptional response
				handleResponse(ctx.channel(), nm);
				break;

			// Clients only receive responses; types 0 and 1 fail here. They then also skip
			// super.channelRead below.
			default:
				handleOtherMessage(ctx, nm);
		}
		super.channelRead(ctx, message);
	}

	/**
	 * Handles a message that is no response.
	 *
	 * @param ctx
	 *            the context of the channel
	 * @param nm
	 *            the message
	 * @throws CommunicationStackException
	 *             if the message cannot be handled
	 */
	protected void handleOtherMessage(final ChannelHandlerContext ctx, final NettyMessage<?> nm) throws CommunicationStackException {
		final String msg = String.format("The '%s' received a message with an unexpected type (%s).", this.instanceName, nm.getType());
		this.logger.warning(msg);
		throw new CommunicationStackException(msg);
	}

	/**
	 * Checks the type of a received message.
	 */
	@SuppressWarnings("unchecked")
	protected NettyMessage<InvocationReplyMessage> toNettyMessage(final Object message) throws CommunicationStackException {
		if (!(message instanceof NettyMessage)) {
			String msg;
			if (null == message) {
				msg = String.format("The message is unexpectedly 'null' in '%s'!", this.instanceName);
			} else {
				msg = String.format("Unexpected message type in '%s': '%s' (expected: NettyMessage).", this.instanceName, message.getClass());
			}
			this.logger.severe(msg);
			throw new CommunicationStackException(msg);
		}
		return (NettyMessage<InvocationReplyMessage>) message;
	}

	/**
	 * Passes a (exceptional) response to the handler of its request.
	 *
	 * @param channel
	 *            the channel of the response
	 * @param nm
	 *            the response
	 */
	protected void handleResponse(final Channel channel, final NettyMessage<InvocationReplyMessage> nm) {
		// Removed, not just looked up, so a second response with the same identifier finds no
		// handler.
		final NettyResponseHandler<InvocationReplyMessage> handler = this.handlers.removeHandler(channel, nm.getID());
		// No handler when the request already ended, e.g. by a timeout or a closed channel; the
		// response is dropped.
		if (null == handler) {
			if (this.logger.isLoggable(Level.INFO)) {
				final String msg = "The response handler for request '%s' is missing! Timeout reached?";
				this.logger.info(String.format(msg, nm.getID()));
			}
			return;
		}

		// Type 2 carries a result, type 3 an exception.
		if (2 == nm.getType()) {
			handler.setResult(nm.getMessage());
		} else {
			handler.setThrowable(nm.getException());
		}
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		final Channel channel = ctx.channel();
		// Random, so the warning below and the messages of closeChannel can be matched in the log.
		final long id = this.rand.nextLong();

		if (this.logger.isLoggable(Level.WARNING)) {
			final String msg = "The '%s' (role client) caught an exception for channel '%s'. "
				+ "Closing the channel, the waiting requests fail. ID for related log messages: %d.";
			this.logger.log(Level.WARNING, String.format(msg, this.instanceName, channel, id), cause);
		}
		// Closing the channel leads to channelUnregistered, which fails all requests still waiting
		// on it.
		AbstractNettyPeer.closeChannel(channel, this.timeout, id, this.instanceName, this.logger);

		super.exceptionCaught(ctx, cause);
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
		final Channel channel = ctx.channel();
		// The shutdown flag only changes the log level; waiting handlers are notified in both
		// cases.
		if (this.shutdown.get()) {
			if (this.logger.isLoggable(Level.FINE)) {
				this.logger.fine(String.format("The channel (%s) of '%s' has been closed when shutting down.", channel, this.instanceName));
			}
		} else if (this.logger.isLoggable(Level.INFO)) {
			this.logger.info(String.format("The channel (%s) of '%s' has been closed! Notifying waiting handlers.", channel, this.instanceName));
		}
		this.handlers.notifyChannelClosed(channel, this.instanceName, this.logger);

		super.channelUnregistered(ctx);
	}
}
