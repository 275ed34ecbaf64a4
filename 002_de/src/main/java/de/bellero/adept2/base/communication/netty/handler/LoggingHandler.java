/*
 * Logs at FINEST each message that passes through a channel in either direction and forwards it
 * unchanged. Inbound reads go to the next handler and outbound writes go on with the same promise,
 * so traffic is never altered or dropped. Being sharable with only final fields, one instance can
 * serve several pipelines.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the messages received and sent on a channel (level FINEST) and passes them on unchanged.
 */
@ChannelHandler.Sharable
public class LoggingHandler extends ChannelDuplexHandler {

	/** The logger. */
	protected final Logger logger;

	/** The name of the peer. */
	protected final String name;

	/**
	 * @param logService
	 *            the log service
	 * @param name
	 *            the name of the peer
	 */
	public LoggingHandler(final LogService logService, final String name) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.name = name;
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
		// The level check comes first so describe and String.format only run when FINEST is
		// enabled.
		if (this.logger.isLoggable(Level.FINEST)) {
			this.logger.finest(String.format("'%s' received %s on channel '%s'.", this.name, describe(msg), ctx.channel()));
		}
		// Without this forwarding the message would never reach the handlers after this one.
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
		if (this.logger.isLoggable(Level.FINEST)) {
			this.logger.finest(String.format("'%s' sends %s on channel '%s'.", this.name, describe(msg), ctx.channel()));
		}
		// The caller's promise is passed on so it still completes with the real outcome of the
		// write.
		ctx.write(msg, promise);
	}

	/**
	 * @return a description of the message
	 */
	private static String describe(final Object msg) {
		if (msg instanceof NettyMessage) {
			final NettyMessage<?> nm = (NettyMessage<?>) msg;
			// Types follow NettyMessage, e.g. type 2 with id 7 gives "the response 7".
			switch (nm.getType()) {
				case 0:
					return String.format("a start message of client '%s'", nm.getClientId());
				case 1:
					return String.format("the request %d", nm.getID());
				case 2:
					return String.format("the response %d", nm.getID());
				case 3:
					return String.format("the exceptional response %d", nm.getID());
				default:
					return String.format("a message of unexpected type %d", nm.getType());
			}
		}
		// A null message is described with the type 'null' instead of throwing.
		return String.format("a message of type '%s'", null == msg ? null : msg.getClass().getName());
	}
}
