/*
 * Server whose accepted connections can also carry outgoing calls. It owns a
 * NettyOneConnServerClient and gives each server peer handler that client's channel cache and
 * pending-reply handlers, so the stack returned by getOneConnClient sends over connections this
 * server accepted. The client gets the protocol name as its client id, its own timeout and the
 * host mapping, but no SSL settings, because it opens no pipeline of its own.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.handler.OneConnServerHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.ChannelHandler;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;

public class NettyOneConnServer extends NettyServer {

  /**
   * Created once per server; its cache and handlers are shared with every handler built by
   * createPeerHandler.
   */
  protected final NettyOneConnServerClient client;

  public NettyOneConnServer( String name, int timeout, String protocolName,
      InetAddress serverHostIp,
      int port, Triple<String, String, String> ssl, int acceptorPoolSize,
      Map<String, String> hostMapping,
      int clientTimeout, LogService logService )
  {
    this( name, timeout, protocolName, serverHostIp, port, ssl, false, null,
        acceptorPoolSize,
        hostMapping, clientTimeout, logService );
  }

  @Deprecated
  public NettyOneConnServer( String name, int timeout, String protocolName,
      InetAddress serverHostIp,
      int port, Triple<String, String, String> ssl, boolean useXStream,
      Collection<String> xStreamWildCards,
      int acceptorPoolSize, Map<String, String> hostMapping, int clientTimeout,
      LogService logService )
  {
    super( name, timeout, protocolName, serverHostIp, port, ssl, useXStream,
        xStreamWildCards,
        acceptorPoolSize, logService );

    client = new NettyOneConnServerClient( name, protocolName, clientTimeout,
        hostMapping, logService );
  }

  @Override
  protected ChannelHandler createPeerHandler() {
    // Every handler receives the same map and handler-set instances, taken from the single client.
    return new OneConnServerHandler( name, timeout, serverLogic, client.getChannelCache(),
        client.getHandlers(), logService );
  }

  /**
   * Exposes the client only through the CommunicationStack interface.
   */
  public CommunicationStack<InvocationMessage, InvocationReplyMessage> getOneConnClient() {
    return client;
  }
}
