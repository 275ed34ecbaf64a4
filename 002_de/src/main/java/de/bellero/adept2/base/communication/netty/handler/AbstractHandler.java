package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.service.LogService;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of the last handler of the pipeline of a Netty peer, the one processing the messages.
 * What reaches this class has been processed by the subclass and ends here.
 */
public abstract class AbstractHandler extends ChannelDuplexHandler {

	/** The logger of the concrete class. */
	protected final Logger logger;

	/** The name of the peer, for messages. */
	protected final String instanceName;

	/** The timeout in milliseconds, e.g. for closing channels. */
	protected final long timeout;

	/**
	 * @param logService
	 *            the log service
	 * @param instanceName
	 *            the name of the peer
	 * @param timeout
	 *            the timeout in milliseconds
	 */
	protected AbstractHandler(final LogService logService, final String instanceName, final long timeout) {
		// getClass gives the concrete subclass, so each handler type logs under its own logger.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.instanceName = instanceName;
		this.timeout = timeout;
	}

	/**
	 * Subclasses call this last, after handling the message; calling it earlier would release a
	 * message still in use. For messages that are not reference counted the release does nothing.
	 */
	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object message) throws Exception {
		// the message has been handled by the subclass; nothing is passed on
		ReferenceCountUtil.release(message);
	}

	/**
	 * Not calling super stops the exception here, so the pipeline does not report it as unhandled.
	 */
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		// the subclass has handled the exception; it is not passed on to the end of the pipeline
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, String.format("Exception handled in '%s'.", instanceName), cause);
		}
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("Channel '%s' of '%s' unregistered.", ctx.channel(), instanceName));
		}
		super.channelUnregistered(ctx);
	}
}
