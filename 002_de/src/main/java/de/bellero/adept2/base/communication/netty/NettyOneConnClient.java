/*
 * Client connection that also serves requests arriving on the same connection. Besides handling
 * replies as NettyClient does, its peer handler gets a ServerLogic that processes incoming
 * invocations through a skeleton communication stack. setSkeletonCommStack has to run before any
 * peer handler is created, because createPeerHandler passes the serverLogic it finds at that
 * moment, and handlers created earlier receive null. shutdown stops only the server logic, not the
 * client's connections.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.communicationservices.AbstractNettyCommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.handler.OneConnClientHandler;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.ChannelHandler;

import java.util.Collection;
import java.util.Map;

public class NettyOneConnClient extends NettyClient implements Server {

  protected final String                           protocolName;
  protected final AbstractNettyCommunicationService commService;
  /**
   * Null until setSkeletonCommStack runs; it is not final because it is assigned after
   * construction.
   */
  protected ServerLogic                            serverLogic;

  public NettyOneConnClient( String name, String protocolName, String clientId,
      int timeout, Triple<String, String, String> ssl, Map<String, String> hostMapping,
      int clientPoolSize,
      AbstractNettyCommunicationService commService )
  {
    this( name, protocolName, clientId, timeout, ssl, false, null, hostMapping,
        clientPoolSize,
        commService );
  }

  @Deprecated
  public NettyOneConnClient( String name, String protocolName, String clientId,
      int timeout, Triple<String, String, String> ssl, boolean useXStream,
      Collection<String> xStreamWildCards,
      Map<String, String> hostMapping, int clientPoolSize,
      AbstractNettyCommunicationService commService )
  {
    // clientId is required here, unlike in NettyClient; commService is also passed as the
    // superclass's log service.
    super( name, ArgChecks.notNull( clientId, "clientId" ), timeout, ssl, useXStream,
        xStreamWildCards, hostMapping,
        clientPoolSize, commService );
    this.protocolName = protocolName;

    this.commService = commService;
  }

  @Override
  protected ChannelHandler createPeerHandler() {
    return new OneConnClientHandler( name, timeout, handlers, shutdown, serverLogic,
        commService );
  }

  @Override
  public int init() {
    // There is nothing to start, so the result is always 0.
    return 0;
  }

  @Override
  public void setSkeletonCommStack( int processorPoolSize,
      CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack )
  {
    // Checks processorPoolSize against a minimum of 2.
    ArgChecks.min( processorPoolSize, 2.0, "processorPoolSize" );
    ArgChecks.notNull( skelCommStack, "skelCommStack" );

    serverLogic = new ServerLogic( name, protocolName, processorPoolSize, skelCommStack,
        timeout, logger );
  }

  @Override
  public void shutdown( boolean emergency ) {
    if ( null != serverLogic ) {
      // Blocks until the executor returned by the server logic's shutdown has terminated; nothing
      // happens when no skeleton stack was set.
      ExecutorTools.awaitTermination( serverLogic.shutdown( emergency ) );
    }
  }
}
