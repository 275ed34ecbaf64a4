/*
 * Opens outgoing TCP connections with Netty for the abstract client base, which calls the hooks
 * defined here. The constructor wires one Bootstrap to an NIO event loop group whose threads come
 * from a dedicated cached executor. createSslContext builds an optional trust-only TLS context
 * from a keystore file, and createPeerHandler supplies the handler that processes replies.
 * createChannelTo connects and blocks until the connection is up or has failed. shutdownClient
 * stops the event loop group and the executor and hands both back so the caller can wait for them.
 * The constructor's timeout is used in milliseconds both as Netty's connect timeout and as the
 * wait inside createChannelTo.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.netty.handler.ClientHandler;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

public class NettyClient extends AbstractNettyClient {

  /**
   * Shared by every connection: it is configured once in the constructor and reused by each
   * connect call.
   */
  private final Bootstrap          client = new Bootstrap();
  /**
   * Supplies the threads of the event loop group, so it has to be able to grow to peerPoolSize
   * threads; it is shut down together with the group.
   */
  private final ExecutorService    senders;

  public NettyClient( String name, String clientId, int timeout,
      Triple<String, String, String> ssl, Map<String, String> hostMapping,
      int clientPoolSize, LogService logService )
  {
    this( name, clientId, timeout, ssl, false, null, hostMapping, clientPoolSize,
        logService );
  }

  @Deprecated
  public NettyClient( String name, String clientId, int timeout,
      Triple<String, String, String> ssl, boolean useXStream,
      Collection<String> xStreamWildCards, Map<String, String> hostMapping,
      int clientPoolSize, LogService logService )
  {
    super( name, clientId, timeout, ssl, useXStream, xStreamWildCards, hostMapping,
        clientPoolSize, logService );

    // executor with one core thread growing up to the peer pool size for the event loop
    senders = ExecutorTools.createCachedExecutor( 1, peerPoolSize, name + "-ClientNio",
        logger );
    // The group runs peerPoolSize event loops on threads taken from senders rather than from its
    // own thread factory.
    client.group( new NioEventLoopGroup( peerPoolSize, senders ) );
    client.channel( NioSocketChannel.class );
    client.handler( getLoggingHandler().getSecond() );
    client.handler( createChannelInitialiser() );
    client.option( ChannelOption.SO_KEEPALIVE,
        Boolean.valueOf( java.lang.Boolean.TRUE ) );
    // Netty reads this option as milliseconds; createChannelTo also waits up to the same time on
    // the connect future.
    client.option( ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout );
  }

  @Override
  protected SslContext createSslContext() throws ConfigurationException {

    // Stays null when ssl is null, and null is what the method then returns.
    SslContext ret = null;

    if ( null != ssl ) {
      // The triple holds the keystore directory, the keystore file name and the keystore password;
      // e.g. ("certs", "trust.jks", password) gives the path "certs/trust.jks" on a system whose
      // separator is "/".
      char[] keystorePass = ssl.getThird().toCharArray();
      String fileDir = ssl.getFirst().concat(File.separator).concat( ssl.getSecond() );

      TrustManagerFactory tmf;
      // The keystore uses the platform default type and serves only as a store of trusted CAs;
      // each checked failure below is rethrown as a ConfigurationException that keeps the cause.
      try (FileInputStream fis = new FileInputStream( new File( fileDir ) )) {
        /* Create a KeyStore containing our trusted CAs */
        KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
        keyStore.load( fis, keystorePass );
        fis.close();

        /* Create a TrustManagerFactory with this KeyStore */
        tmf = SecurityTools.getTrustManagerFactory();
        tmf.init( keyStore );

      } catch ( KeyStoreException e ) {
        String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
        throw new ConfigurationException( msg, e );
      } catch ( FileNotFoundException e ) {
        String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
        throw new ConfigurationException( String.format( msg, fileDir ), e );
      } catch ( NoSuchAlgorithmException e ) {
        String msg = "A NoSuchAlgorithmException occurred while trying to get the KeyManager.";
        throw new ConfigurationException( msg, e );
      } catch ( CertificateException e ) {
        String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
        throw new ConfigurationException( msg, e );
      } catch ( IOException e ) {
        String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
        throw new ConfigurationException( msg, e );
      }
      
      /* Finally init the sslCtx */
      try {
        // Only a trust manager is set, so this context checks the server's certificate but
        // presents no client certificate.
        ret = SslContextBuilder.forClient()
            .trustManager( tmf )
            .build();

      } catch ( SSLException e ) {
        String msg = "A SSLException occurred while trying to build the SSL context.";
        throw new ConfigurationException( msg, e );
      }
    }

    return ret;
  }

  /**
   * @return client peer handler for processing replies
   */
  @Override
  protected ChannelHandler createPeerHandler() {
    return new ClientHandler( name, timeout, handlers, shutdown, logService );
  }

  /**
   * Opens a connection to a server.
   * 
   * @param host host name of the server
   * @param port port number of the server
   * @return channel to the server
   * @throws CommunicationStackException in case of errors
   */
  @Override
  protected Channel createChannelTo( String host, int port )
      throws CommunicationStackException {

    SocketAddress address = new InetSocketAddress( host, port );

    // connect returns at once; the future may already have failed, and then its cause is reported
    // without waiting.
    ChannelFuture channelFuture = client.connect( address );
    if ( null != channelFuture.cause() ) {
      String msg = "An exception occurred while trying to connect to address '%s'. Aborting request";
      throw new CommunicationStackException( String.format( msg, address ),
          channelFuture.cause() );
    }

    if ( logger.isLoggable( Level.INFO ) ) {
      String msg = "Creating new connection to '%s'.";
      logger.info( String.format( msg, address ) );
    }

    // Wait used by the next await call: it starts at timeout and drops to SHORT_TIMEOUT after an
    // interrupt.
    long currentTimeout = timeout;
    boolean writeSuccessful = channelFuture.isSuccess();
    boolean interrupted = false;
    // Loops again only after an interrupt; each other pass ends by throwing on timeout or failure,
    // or by setting writeSuccessful.
    while ( !writeSuccessful ) {
      try {
        // Returns false if the connect is still pending after currentTimeout milliseconds.
        boolean completed = channelFuture.await( currentTimeout );
        if ( !completed ) {
          // -> timeout occurred
          channelFuture.cancel( true );
          // cancel can lose the race against a connect that succeeds right then; in that case the
          // loop ends normally with the finished future.
          if ( !channelFuture.isSuccess() ) {
            String msg = "A timeout occurred while trying to connect to '%s'.";
            msg = String.format( msg, address );
            throw new CommunicationStackException( msg, channelFuture.cause() );
          }

        } else if ( null != channelFuture.cause() ) {
          String msg = "Could not connect to '%s'. Aborting request";
          throw new CommunicationStackException( String.format( msg, address ),
              channelFuture.cause() );
        }

        writeSuccessful = true;
      } catch ( InterruptedException ie ) {
        if ( logger.isLoggable( Level.INFO ) ) {
          String msg = "Getting interrupted while waiting for connecting to '%s:%d', "
              + "reducing timeout to %d seconds and continuing waiting.";
          msg = String.format( msg, host, port, 10 );
          logger.log( Level.INFO, msg, ie );
        }
        currentTimeout = SHORT_TIMEOUT;
        interrupted = true; // restore the interrupt flag after waiting
      }
    }
    // Restores the interrupt status that await consumed, so callers still see the interruption.
    if ( interrupted ) {
      Thread.currentThread().interrupt();
    }

    // The future has completed successfully at this point, so its channel is connected.
    Channel ret = channelFuture.channel();

    if ( logger.isLoggable( Level.INFO ) ) {
      String msg = "Created new channel '%s'/connected to '%s'.";
      logger.info( String.format( msg, ret, address ) );
    }

    return ret;
  }

  @Override
  protected Pair<Future<?>, ExecutorService> shutdownClient() {

    Future<?> future = null;
    if ( null != client ) {
      // A quiet period of 0 lets shutdown start at once; the group is given up to 30 seconds to
      // finish.
      future = client.config().group().shutdownGracefully( 0, 30, TimeUnit.SECONDS );
    }
    if ( null != senders ) {
      // Rejects new tasks; event loop threads already running on it keep going until the group
      // terminates.
      senders.shutdown();
    }
    // Both are returned so the caller can wait for the group and the executor to terminate.
    return new Pair<>( future, senders );
  }
}
