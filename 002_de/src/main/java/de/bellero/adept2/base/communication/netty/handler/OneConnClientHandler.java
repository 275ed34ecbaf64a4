package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.AbstractNettyCommunicationService;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The handler of a client keeping one connection to its server, which also carries the requests of
 * the server to the client: besides the responses, it passes received requests to the server logic.
 * Once the start message identifying the client has been sent on a new connection, the services
 * the client exports via the global registry are exported again, since the server may have lost
 * them.
 */
public class OneConnClientHandler extends ClientHandler {

	/** The logic answering the requests of the server. */
	protected final ServerLogic serverLogic;

	/** The communication service of the client. */
	protected final AbstractNettyCommunicationService commService;

	/**
	 * @param instanceName
	 *            the name of the client
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param handlers
	 *            the handlers of the waiting requests
	 * @param shutdown
	 *            whether the client is being shut down
	 * @param serverLogic
	 *            the logic answering the requests of the server
	 * @param commService
	 *            the communication service of the client
	 */
	public OneConnClientHandler(final String instanceName, final long timeout, final CurrentHandlers<InvocationReplyMessage> handlers,
		final AtomicBoolean shutdown, final ServerLogic serverLogic,
		final AbstractNettyCommunicationService commService) {
		// The service is passed to the superclass and also kept here, because write needs it to
		// reach the service export.
		super(instanceName, timeout, handlers, shutdown, commService);
		this.serverLogic = serverLogic;
		this.commService = commService;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleOtherMessage(final ChannelHandlerContext ctx, final NettyMessage<?> nm) throws CommunicationStackException {
		// Messages of type 1 go to the server logic with the role "client"; every other type goes
		// to the superclass. Without server logic such a message raises an exception instead of
		// being dropped silently.
		if (1 == nm.getType()) {
			if (null == this.serverLogic) {
				final String msg = "The '%s' received the request %d before it can answer requests.";
				throw new CommunicationStackException(String.format(msg, this.instanceName, nm.getID()));
			}
			this.serverLogic.handleNettyMessageRequest(ctx, (NettyMessage<InvocationMessage>) nm, this.instanceName, "client", this.logger);
		} else {
			super.handleOtherMessage(ctx, nm);
		}
	}

	@Override
	public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
		// The listener is attached before the write is passed on, so it is registered in time for
		// the completion. Re-export runs only if a type 0 message was written successfully and the
		// export is a DefaultOneConnServiceExport; a failed write changes nothing.
		if (msg instanceof NettyMessage && 0 == ((NettyMessage<?>) msg).getType()) {
			promise.addListener((ChannelFuture f) -> {
				if (f.isSuccess()) {
					final ADEPT2ServiceExport servExp = this.commService.getADEPT2ServiceExport();
					if (servExp instanceof DefaultOneConnServiceExport) {
						((DefaultOneConnServiceExport) servExp).reexportAll();
					}
				}
			});
		}
		super.write(ctx, msg, promise);
	}
}
