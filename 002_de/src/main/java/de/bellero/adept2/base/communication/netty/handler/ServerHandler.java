/*
 * Server-side inbound handler that accepts only request messages. A NettyMessage of type 1 is
 * handed to ServerLogic with the role "server" and then passed on to the parent handler. A null, a
 * non-NettyMessage or any other type code is logged at SEVERE and raised as a
 * CommunicationStackException. When an exception is caught, the channel is closed, because the
 * failing request's ID is unknown and no reply can be addressed to it.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.logging.Level;

public class ServerHandler extends AbstractHandler
{

	protected final ServerLogic serverLogic;


	public ServerHandler(
			final String instanceName,
			final long timeout,
			final ServerLogic serverLogic,
			final LogService logService)
	{
		super(logService, instanceName, timeout);
		this.serverLogic = serverLogic;
	}


	@Override
	public void channelRead(
			final ChannelHandlerContext ctx,
			final Object message) throws Exception
	{
		if (!(message instanceof NettyMessage))
		{
			String msg;
			if (null == message)
			{
				msg = String.format("The message is unexpectedly 'null' in '%s'!", this.instanceName);
			}
			else
			{
				msg = String.format("Unexpected message type in '%s': '%s' (expected: NettyMessage).",
						this.instanceName, message.getClass());
			}

			this.logger.severe(msg);
			throw new CommunicationStackException(msg);
		}
		@SuppressWarnings("unchecked")
		final NettyMessage<InvocationMessage> nm = (NettyMessage<InvocationMessage>) message;

		if (this.logger.isLoggable(Level.FINEST))
		{
			final String msg = "The '%s' received a message with the ID '%s'.";
			this.logger.finest(String.format(msg, this.instanceName, nm.getID()));
		}

		// Only type 1 is handled, and the parent's channelRead is reached only on this path.
		if (1 == nm.getType())
		{
			this.serverLogic.handleNettyMessageRequest(
					ctx,
					nm,
					this.instanceName,
					"server",
					this.logger);

			// Delegate to super
			super.channelRead(ctx, message);
		}
		else
		{
			final String msg = "The Netty message has type %d. This handler of '%s' can only "
					+ "handle request messages (type %d).";
			// The expected type is passed as (byte) 1, which %d prints as 1, so a type 2 message
			// yields "has type 2 ... (type 1)".
			final String detailedMsg = String.format(msg, nm.getType(), this.instanceName, (byte) 1);

			this.logger.severe(detailedMsg);
			throw new CommunicationStackException(detailedMsg);
		}
	}


	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception
	{
		final Channel channel = ctx.channel();
		// The random ID is written into this warning and passed to closeChannel, so their log
		// entries can be matched.
		final long id = this.serverLogic.getRandomLong();

		if (this.logger.isLoggable(Level.WARNING))
		{
			final String msg = "The '%s' (role %s) caught an exception for channel '%s'. "
					+ "The ID of the corresponding request is unavailable. "
					+ "Closing the channel to inform the remote peer somehow. "
					+ "ID for related log messages: %d.";

			this.logger.log(Level.WARNING, String.format(msg, this.instanceName, "server", channel, id), cause);
		}

		AbstractNettyPeer.closeChannel(channel, this.timeout, id, this.instanceName, this.logger);

		// Delegate to super
		super.exceptionCaught(ctx, cause);
	}

}
