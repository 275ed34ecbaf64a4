package de.bellero.adept2.base.communication.mina.single.xs;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.Mina_C_XSCommunicationService;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.mina.AbstractMinaClient;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaRequestHandler;
import de.bellero.adept2.base.communication.mina.ProtocolDecoderException;
import de.bellero.adept2.base.communication.mina.ProtocolEncoderException;
import de.bellero.adept2.base.communication.mina.xs.MinaXSCodecFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Custom ADEPT<sup>2</sup> class for client-side handling of outgoing Mina
 * communication.<br/>
 * Uses byte[] as Request, Response and Exception.
 * 
 */
public class Mina_C_XSClient extends AbstractMinaClient<byte[], byte[]> {

  /**
   * The random number generator used when handling caught exceptions.
   */
  protected final Random rand;

  /** Special member to keep track of handled exceptions. */
  protected final ThreadLocal<Throwable> handledException;

  /** The thread pool for handling incoming requests. */
  private final ExecutorService clientPool;

  /** The Mina communication service assigned to this stack layer. */
  private final Mina_C_XSCommunicationService communicationService;

  /**
   * Creates an instance of {@code Mina_C_XSClient} with the specified
   * parameters for the custom handling.
   * 
   * @param instanceName The name of this instance.
   * @param timeout The timeout for requests.
   * @param useSSL {@code true} if secured communication shall be used (i.e.
   *        SSL/TLS, requires a certificates in the client keystore and correct
   *        configuration).
   * @param sslCertFileName The filename of the certificate (or truststore
   *        containing it).
   * @param clientID The ID to employ for identification during registration
   *        with the server.
   * @param hostMapping A mapping of host names.
   * @param clientPoolSize The size for the thread pool for handling incoming
   *        requests.
   * @throws AbortServiceException Thrown if the creation of the client fails.
   */
  public Mina_C_XSClient(String instanceName, long timeout, boolean useSSL, String sslCertFileName,
      String sslKeystorePass, String clientID, Map<String, String> hostMapping,
      Mina_C_XSCommunicationService communicationService, int clientPoolSize) throws AbortServiceException {
    // The certificate path comes from the communication service, not from a constructor parameter.
    super(timeout, useSSL, communicationService.getCertificatePath(), sslCertFileName, sslKeystorePass, String
        .format("Mina_C_XSClient (%s)", instanceName), clientID, hostMapping, communicationService);
    this.communicationService = communicationService;
    rand = new Random();
    handledException = new ThreadLocal<Throwable>();
    // Incoming requests run on this pool, so their handling does not block the thread that
    // delivered the message.
    clientPool = ExecutorTools.createExecutor(clientPoolSize, "Mina_C_XSClientPool", logger, false);
  }

  @Override
  protected ProtocolCodecFactory getProtocolCodecFactory() {
    return new MinaXSCodecFactory(logger);
  }

  /**
   * The failed message is taken from codec exceptions, or else from a session attribute keyed by
   * the current thread. With no message, or an ID this client is currently handling, the
   * superclass handles it. Otherwise the shared server-side routine handles it, labelled "client".
   */
  @Override
  public void exceptionCaught(IoSession session, Throwable cause) {
    MinaMessage<?> mm = null;
    if (cause instanceof ProtocolDecoderException) {
      mm = ((ProtocolDecoderException) cause).getMinaMessage();
    } else if (cause instanceof ProtocolEncoderException) {
      mm = ((ProtocolEncoderException) cause).getMinaMessage();
    } else {
      // The attribute key is the Thread object itself, so only a message stored by this same
      // thread is found.
      mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());
    }

    if (null == mm || isCurrentlyHandling(mm.getID())) {
      super.exceptionCaught(session, cause, mm);
    } else {
      AbstractMinaServer.exceptionCaught(session, cause, mm, this.handledException, rand, "client", this.name, logger);
    }
  }


  @Override
  public void messageSent(IoSession session, Object message) throws CommunicationStackException {
    // The superclass runs first for every sent message; the switch below only adds extra work.
    super.messageSent(session, message);
    if (message instanceof MinaMessage<?>) {
      switch (((MinaMessage<?>) message).getType()) {
        // Once the registration message has gone out, all services are re-exported, but only for a
        // DefaultOneConnServiceExport. Other message types need nothing extra.
        case 0: // client registration
          ADEPT2ServiceExport servExp = this.communicationService.getADEPT2ServiceExport();
          if (servExp instanceof DefaultOneConnServiceExport) {
            ((DefaultOneConnServiceExport) servExp).reexportAll();
          }
          break;
      }
    }
  }

  @Override
  public void messageReceived(IoSession session, Object message) throws CommunicationStackException {
    if (message instanceof MinaMessage<?>) {
      @SuppressWarnings("unchecked")
      MinaMessage<byte[]> mm = (MinaMessage<byte[]>) message;
      switch (mm.getType()) {
        case 1: // request
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "The Mina_C_XSClient received a request message with the ID '%s'.";
            logger.finest(String.format(msg, mm.getID()));
          }
          this.clientPool.execute(new MinaRequestHandler<byte[], byte[]>(communicationService.getProtocolName(), mm.getID(), mm
              .getMessage(), session, this.communicationService.getSkeletonCommunicationStack(),
              communicationService));
          break;
        case 2: // response
        // Normal and exceptional responses share one path; notifyHandler deals with the
        // difference.
        case 3: // exceptional response
          this.notifyHandler(mm, session);
          break;
        default:
          String msg =
              String.format("The Mina_C_XSClient received a message with an unexpected type (%s).", mm.getType());
          logger.warning(msg);
          throw new CommunicationStackException(msg);
      }
    } else {
      String msg;
      if (message == null) {
        msg = "The message is unexpectedly 'null' on client side!";
      } else {
        msg =
            String
                .format("Unexpected message type on client side: '%s' (expected: MinaMessage).", message.getClass());
      }
      logger.severe(msg);
      throw new CommunicationStackException(msg);
    }
  }

  @Override
  protected void shutdownStackLayer() {
    // The pool first stops taking new tasks, then the stack layer shuts down. Only after that does
    // this wait for queued request handlers to finish.
    this.clientPool.shutdown();
    super.shutdownStackLayer();
    ExecutorTools.awaitTermination(this.clientPool);
  }

}
