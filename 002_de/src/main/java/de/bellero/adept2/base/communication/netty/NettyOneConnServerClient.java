/*
 * Client stack with no network layer of its own: it has no SSL and a pool size of 0, and every
 * hook that would build a pipeline, a handler or a channel throws. As a result, it can only use
 * channels that others put into its channel cache. NettyOneConnServer shares that cache and the
 * pending-reply handlers with its server handlers through the two protected getters.
 * shutdownClient returns null, since there is no event loop or executor to stop.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

public class NettyOneConnServerClient extends AbstractNettyClient {

  public NettyOneConnServerClient( String name, String clientId, int timeout,
      Map<String, String> hostMapping, LogService logService )
  {
    // Passes a null ssl triple, no XStream and a pool size of 0, so nothing is prepared for
    // connections of its own.
    super( name, clientId, timeout, null, false, null, hostMapping, 0, logService );
  }

  @Override
  protected SslContext createSslContext() throws ConfigurationException {
    String msg = "The one-connection client does not have a separate pipeline with "
        + "handlers and needs no SSL context.";
    throw new ConfigurationException( msg );
  }

  @Override
  protected ChannelHandler createPeerHandler() throws CommunicationStackException {
    String msg = "The one-connection client does not have a separate pipeline "
        + "with handlers.";
    throw new CommunicationStackException( msg );
  }

  @Override
  protected Channel createChannelTo( String host, int port )
      throws CommunicationStackException {
    String msg = "The one-connection client cannot create a channel to any remote"
        + " peer, also not to '%s:%d'.";
    msg = String.format( msg, host, port );
    // Thrown whenever the base class asks for a new channel, whatever the host and port.
    throw new CommunicationStackException( msg );
  }

  @Override
  protected Pair<Future<?>, ExecutorService> shutdownClient() {
    // Returns null instead of a pair because nothing was started.
    return null;
  }

  protected ConcurrentMap<String, Channel> getChannelCache() {
    // Returns the map instance itself, so entries added by the server handlers are seen by this
    // client.
    return channelCache;
  }

  protected CurrentHandlers<InvocationReplyMessage> getHandlers() {
    return handlers;
  }
}
