/*
 * Receives NettyMessages on a connection that carries traffic in both directions and dispatches
 * them by type code. Code 0 registers the sending client, 1 is a request handed to ServerLogic, 2
 * and 3 complete a waiting response handler with a result or a throwable, and any other code is
 * logged and thrown as a CommunicationStackException. Registration stores the client ID both in a
 * channel attribute and in the channel cache. channelUnregistered reads that attribute back to
 * notify waiting handlers and drop the cache entry. The cache and the handler registry are
 * supplied by the caller rather than created here.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * This handler extends the {@link ServerHandler} by also handling
 * {@link InvocationReplyMessage}s, i.e., it can (both) receive requests and
 * responses, and it also maintains an identifier for the client in order to use
 * this identifier for {@link #channelCache relating channels and clients}.
 */
public class OneConnServerHandler extends ServerHandler
{

	/**
	 * The channels of the registered clients, mapped by client ID.
	 */
	protected final ConcurrentMap<String, Channel>	channelCache;

	/**
	 * The handlers waiting for responses.
	 */
	protected final CurrentHandlers<InvocationReplyMessage>	handlers;


	public OneConnServerHandler(
			final String instanceName,
			final long timeout,
			final ServerLogic serverLogic,
			final ConcurrentMap<String, Channel> channelCache,
			final CurrentHandlers<InvocationReplyMessage> handlers,
			final LogService logService)
	{
		super(instanceName, timeout, serverLogic, logService);
		this.channelCache = channelCache;
		this.handlers = handlers;
	}


	@Override
	public void channelRead(
			final ChannelHandlerContext ctx,
			final Object message) throws Exception
	{
		// instanceof is false for null too, so null gets its own text before the SEVERE log and
		// the exception.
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
		final NettyMessage<InvocationReplyMessage> nm = (NettyMessage<InvocationReplyMessage>) message;

		if (this.logger.isLoggable(Level.FINEST))
		{
			final String msg = "The '%s' received a message with the ID '%s'.";
			this.logger.finest(String.format(msg, this.instanceName, nm.getID()));
		}

		final Channel channel = ctx.channel();

		switch (nm.getType())
		{
			case 0: // Register node
			{
				final String clientId = nm.getClientId();

				// AttributeKey.valueOf returns the same key for the same name, so
				// channelUnregistered finds this value through its own lookup of "ClientId".
				final AttributeKey<String> key = AttributeKey.valueOf("ClientId");
				channel.attr(key).set(clientId);

				// put returns the channel previously mapped to this ID, so a non-null result means
				// the ID was registered before and the newer channel wins. Example: client A
				// registers on ch1, then on ch2; the cache now maps A to ch2 and ch1 is closed
				// below. The random ID ties the warning to closeChannel's log entries.
				final Channel oldChannel = this.channelCache.put(clientId, channel);

				if (null != oldChannel)
				{
					final long id = this.serverLogic.getRandomLong();

					if (this.logger.isLoggable(Level.WARNING))
					{
						final String msg = "The channel for client with ID '%s' will be changed from '%s' to '%s'. "
								+ "Possibly a second client is registering the same client ID! Closing the old channel. "
								+ "ID for related log messages: %d.";

						this.logger.warning(String.format(msg, clientId, oldChannel, channel, id));
					}

					AbstractNettyPeer.closeChannel(oldChannel, this.timeout, id, this.instanceName, this.logger);
				}
			}
				break;

			case 1: // Request
				this.serverLogic.handleNettyMessageRequest(
						ctx,
						(NettyMessage) nm,
						this.instanceName,
						"server",
						this.logger);
				break;

			case 2: // Response
			case 3: // Exceptional response
			{
				if (this.logger.isLoggable(Level.FINEST))
				{
					// For type 2 the text reads "a response"; for type 3 the "n exceptional "
					// insert yields "an exceptional response".
					String msg = "The '%s' received a%s response message with the ID '%s'.";
					if (2 == nm.getType())
					{
						msg = String.format(msg, this.instanceName, "", nm.getID());
					}
					else
					{
						msg = String.format(msg, this.instanceName, "n exceptional ", nm.getID());
					}
					this.logger.finest(msg);
				}

				// The handler is removed rather than only looked up, so a second response with the
				// same channel and ID finds no handler. A null handler means nothing is waiting
				// for that pair, and the message is logged at INFO and dropped without an
				// exception.
				final NettyResponseHandler<InvocationReplyMessage> handler = this.handlers.removeHandler(channel, nm.getID());

				if (null == handler)
				{
					if (this.logger.isLoggable(Level.INFO))
					{
						final String msg = "The response handler for request '%s' is missing! Timeout reached?";
						this.logger.info(String.format(msg, nm.getID()));
					}

					// Nothing more to do here
					return;
				}

				// The type is checked again because types 2 and 3 share this block.
				if (2 == nm.getType())
				{
					handler.setResult(nm.getMessage());
				}
				else
				{
					handler.setThrowable(nm.getException());
				}
			}
				break;

			default:
				final String msg = String.format(
						"The '%s' received a message with an unexpected type (%s).",
						this.instanceName,
						nm.getType());
				this.logger.warning(msg);
				throw new CommunicationStackException(msg);
		}
	}


	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception
	{
		final Channel channel = ctx.channel();

		final AttributeKey<String> key = AttributeKey.valueOf("ClientId");
		// getAndSet(null) reads the client ID and clears it in one step; it is null for channels
		// that never registered.
		final String clientId = channel.attr(key).getAndSet(null);

		if (this.logger.isLoggable(Level.INFO))
		{
			String msg = "The channel (%s)%s%s has been unexpectedly closed in '%s'! Notifying waiting handlers.";
			if (null != clientId)
			{
				msg = String.format(msg, channel, " to client ", clientId, this.instanceName);
			}
			else
			{
				msg = String.format(msg, channel, "", "", this.instanceName);
			}
			this.logger.info(msg);
		}

		this.handlers.notifyChannelClosed(channel, this.instanceName, this.logger);

		// The conditional remove matters after re-registration. When the old channel ch1 is closed
		// it arrives here with ID A, while the cache already maps A to ch2, so remove(A, ch1)
		// leaves that mapping intact.
		if (null != clientId)
		{
			// Only remove the mapping if it still refers to this channel
			this.channelCache.remove(clientId, channel);

			if (this.logger.isLoggable(Level.INFO))
			{
				final String msg = "Removed the channel (%s) with clientId (%s) from the channel cache.";
				this.logger.info(String.format(msg, channel, clientId));
			}
		}

		super.channelUnregistered(ctx);
	}

}
