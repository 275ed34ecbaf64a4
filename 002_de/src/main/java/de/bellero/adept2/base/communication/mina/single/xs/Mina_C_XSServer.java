/*
 * Handles messages arriving at the server whose requests and responses are raw byte arrays,
 * encoded by the XS codec factory. Registration maps a client ID to its session. Each request runs
 * on the server pool in its own MinaRequestHandler. Responses and exceptional responses complete
 * the waiting response handler taken from handlerIDCache by message ID. Unlike Mina_C_Server,
 * requests are not merged by invocation ID, and a replaced session is left open with only a
 * warning.
 */
package de.bellero.adept2.base.communication.mina.single.xs;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.Mina_C_XSCommunicationService;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaRequestHandler;
import de.bellero.adept2.base.communication.mina.MinaResponseHandler;
import de.bellero.adept2.base.communication.mina.single.AbstractMinaCServer;
import de.bellero.adept2.base.communication.mina.xs.MinaXSCodecFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;

import java.net.InetAddress;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Custom ADEPT<sup>2</sup> class for server-side handling of incoming Mina
 * communication.<br/>
 * Uses byte[] as Request-handling, Response and Exceptions.
 * 
 */
public class Mina_C_XSServer extends AbstractMinaCServer<byte[], byte[], byte[]> {

  /**
   * Forwards every setting to the superclass and only formats the display name as "Mina_C_XSServer
   * (<name>)". This class adds no state of its own.
   */
  public Mina_C_XSServer(String instanceName, InetAddress serverHostIP, int port, long timeout, boolean useSSL,
      String sslCertFilePath, String sslCertFileName, String sslKeystorePass,
      Mina_C_XSCommunicationService communicationService, int serverPoolSize) throws AbortServiceException {
    super(serverHostIP, port, timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, String.format(
        "Mina_C_XSServer (%s)", instanceName), communicationService, serverPoolSize);
  }

  @Override
  public ProtocolCodecFactory getProtocolCodecFactory() {
    // Both directions use the XS codec, so decoded payloads here are byte arrays rather than
    // serialized objects.
    return new MinaXSCodecFactory(logger);
  }

  @Override
  public void messageReceived(IoSession session, Object message) throws CommunicationStackException {

    // A single unchecked cast serves every case, because all payloads of this server are byte
    // arrays.
    if (message instanceof MinaMessage<?>) {
      @SuppressWarnings("unchecked")
      MinaMessage<byte[]> mm = (MinaMessage<byte[]>) message;
      switch (mm.getType()) {
        case 0: // client registration
          String clientID = ((MinaMessage<?>) message).getClientID();
          // Registering an ID again replaces the cached session. The old session is only reported
          // when warnings are enabled, and it is not closed here.
          IoSession oldSession = sessionCache.put(clientID, session); // Cache session
          if (oldSession != null) {
            if (logger.isLoggable(Level.WARNING)) {
              String msg = "The session for client with ID '%s' will be changed from '%s' to '%s'. "
                  + "Possibly a second client is registering the same client ID!";
              logger.warning(String.format(msg, clientID, oldSession, session));
            }
          }
          // Stores the ID on the session itself, so it can later be read back from the session
          // without searching sessionCache.
          session.setAttribute("ClientID", clientID); // Remember the client ID in the session
          break;
        case 1: // request
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "The Mina_C_XSServer received a request message with the ID '%s'.";
            logger.finest(String.format(msg, mm.getID()));
          }
          // Every request message gets its own handler task, even when several messages carry the
          // same invocation. No duplicate check is made.
          serverPool.execute(new MinaRequestHandler<byte[], byte[]>(communicationService.getProtocolName(), mm.getID(), mm
              .getMessage(), session, this.communicationService.getSkeletonCommunicationStack(),
              communicationService));
          break;
        case 2: // response
          MinaResponseHandler<byte[]> respHandler;
          synchronized (handlerIDCache) {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "The Mina_C_XSServer received a response message with the ID '%s'.";
              logger.finest(String.format(msg, mm.getID()));
            }
            // Removal under the lock ensures that one response ID completes at most one waiting
            // handler.
            respHandler = handlerIDCache.remove(mm.getID());
          }
          // A missing handler means nothing is waiting for this ID any more. The payload is
          // dropped after an info log.
          if (respHandler == null) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "The response handler for request '%s' is missing! Timeout reached?";
              logger.info(String.format(msg, mm.getID()));
            }
          } else {
            respHandler.setResult(mm.getMessage());
          }
          break;
        case 3: // exceptional response
          synchronized (handlerIDCache) {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "The Mina_C_XSServer received an exceptional response message with the ID '%s'.";
              logger.finest(String.format(msg, mm.getID()));
            }
            // This is the same removal as for a normal response, but the handler is then completed
            // with the exception carried in the message instead of a result.
            respHandler = handlerIDCache.remove(mm.getID());
          }
          if (respHandler == null) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "The response handler for request '%s' is missing! Timeout reached?";
              logger.info(String.format(msg, mm.getID()));
            }
          } else {
            respHandler.setThrowable(mm.getException());
          }
          break;
        default:
          String msg =
              String.format("The Mina_C_XSServer received a message with an unexpected type (%s).", mm.getType());
          logger.warning(msg);
          // Unknown type codes end message handling with an exception after a warning.
          throw new CommunicationStackException(msg);
      }
    } else {
      String msg;
      // Null and foreign message objects are both rejected with a severe log and a thrown
      // CommunicationStackException.
      if (message == null) {
        msg = "The message is unexpectedly 'null' on server side!";
      } else {
        msg =
            String.format("Unexpected message type on server side: '%s' (expected: MinaMessage).",
                message.getClass());
      }
      logger.severe(msg);
      throw new CommunicationStackException(msg);
    }
  }
}
