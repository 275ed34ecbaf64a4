/*
 * Dispatches each message that reaches the server by its numeric type. Registration binds a client
 * ID to its session, requests run on the server pool, and responses or exceptional responses
 * complete the waiting response handler found by message ID. Requests that share one invocation ID
 * are merged: only the first one starts a MinaInvocationRequestHandler. Later ones just add their
 * session and message ID to the shared currentRequests map, and that map is handed to the handler.
 * Both currentRequests and handlerIDCache are only touched inside synchronized blocks here.
 */
package de.bellero.adept2.base.communication.mina.single;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.Mina_C_CommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.mina.MinaInvocationRequestHandler;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaObjectSerialisationCodecFactory;
import de.bellero.adept2.base.communication.mina.MinaResponseHandler;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.util.types.Pair;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Custom ADEPT<sup>2</sup> class for server-side handling of incoming Mina
 * communication.
 * 
 */
public class Mina_C_Server extends
    AbstractMinaCServer<InvocationMessage, InvocationMessage, InvocationReplyMessage> {

  /** Caches the currently running requests. */
  protected final Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> currentRequests;

  /**
   * Passes the connection, timeout, SSL and pool settings to the superclass unchanged, except that
   * the instance name becomes the display name "Mina_C_Server (<name>)". The map of running
   * requests starts empty.
   */
  public Mina_C_Server(String instanceName, InetAddress serverHostIP, int port, long timeout, boolean useSSL,
      String sslCertFilePath, String sslCertFileName, String sslKeystorePass,
      Mina_C_CommunicationService communicationService, int serverPoolSize) throws AbortServiceException {
    super(serverHostIP, port, timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, String.format(
        "Mina_C_Server (%s)", instanceName), communicationService, serverPoolSize);
    currentRequests = new HashMap<Pair<String, Long>, Collection<Pair<IoSession, Long>>>();
  }

  @Override
  public ProtocolCodecFactory getProtocolCodecFactory() {
    // A new codec factory is built on each call and shares this server's logger.
    return new MinaObjectSerialisationCodecFactory(logger);
  }

  /**
   * Throws CommunicationStackException for a null message, for any object that is not a
   * MinaMessage, or for an unknown type code. Every other path returns after handing the message
   * off or logging it.
   */
  @Override
  public void messageReceived(IoSession session, Object message) throws CommunicationStackException {
    if (message instanceof MinaMessage<?>) {
      switch (((MinaMessage<?>) message).getType()) {
        case 0: // client registration
          String clientID = ((MinaMessage<?>) message).getClientID();
          session.setAttribute("ClientID", clientID); // Remember the client ID in the session
          // sessionCache holds one session per client ID, so registering the same ID again
          // replaces the earlier entry and returns the replaced session.
          IoSession oldSession = sessionCache.put(clientID, session); // Cache session
          if (oldSession != null) {
            String msg = "The session for client with ID '%s' will be changed from '%s' to '%s'. "
                + "Possibly a second client is registering the same client ID! Closing the old session.";
            logger.warning(String.format(msg, clientID, oldSession, session));
            // closeOnFlush lets writes already queued on the old session go out before it closes,
            // so only the newest registration stays connected.
            oldSession.closeOnFlush();
          }
          break;
        case 1: // request
          @SuppressWarnings("unchecked")
          MinaMessage<InvocationMessage> mm = (MinaMessage<InvocationMessage>) message;
          if (logger.isLoggable(Level.FINEST)) {
            String msg = "The Mina_C_Server received a request message with the ID '%s'.";
            logger.finest(String.format(msg, mm.getID()));
          }

          Collection<Pair<IoSession, Long>> sessions;
          // The check and the insert share one lock so that two copies of one invocation arriving
          // together cannot both start a handler.
          synchronized (currentRequests) {
            // Cache the running requests
            Pair<String, Long> invId = mm.getMessage().getInvocationId();
            if (currentRequests.containsKey(invId)) {
              sessions = currentRequests.get(invId);
              // For example, the same invocation ID arriving first on session A with message 5 and
              // then on B with message 9 gives one set {(A,5),(B,9)} and only one handler.
              sessions.add(Pair.pair(session, mm.getID()));
              // Nulling sessions marks this message as a duplicate, so the check below starts no
              // second handler for it.
              sessions = null;
            } else {
              sessions = new HashSet<Pair<IoSession, Long>>();
              sessions.add(Pair.pair(session, mm.getID())); // Add the session+id
              currentRequests.put(invId, sessions); // Cache
            }
          }

          // Only the first message of an invocation reaches this point with a non-null set. The
          // handler receives the whole shared map, not just that set.
          if (null != sessions) {
            serverPool.execute(new MinaInvocationRequestHandler(communicationService.getProtocolName(), mm.getID(), mm
                .getMessage(), session, this.currentRequests, communicationService.getSkeletonCommunicationStack(),
                communicationService));
          }
          break;
        case 2: // response
          @SuppressWarnings("unchecked")
          MinaMessage<InvocationReplyMessage> mm2 = (MinaMessage<InvocationReplyMessage>) message;
          MinaResponseHandler<InvocationReplyMessage> respHandler;
          synchronized (handlerIDCache) {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "The Mina_C_Server received a response message with the ID '%s'.";
              logger.finest(String.format(msg, mm2.getID()));
            }
            // Removing the handler under the lock means each response ID completes at most one
            // handler. A later response with the same ID finds nothing.
            respHandler = handlerIDCache.remove(mm2.getID());
          }
          // A null handler means no request with this ID is waiting, for example because it was
          // already removed. The response is then dropped after an info log.
          if (respHandler == null) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "The response handler for request '%s' is missing! Timeout reached?";
              logger.info(String.format(msg, mm2.getID()));
            }
          } else {
            respHandler.setResult(mm2.getMessage());
          }
          break;
        case 3: // exceptional response
          // The exceptional payload is read through getException, so the generic message type does
          // not matter and no unchecked cast is needed.
          MinaMessage<?> mm3 = (MinaMessage<?>) message;
          synchronized (handlerIDCache) {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "The Mina_C_Server received an exceptional response message with the ID '%s'.";
              logger.finest(String.format(msg, mm3.getID()));
            }
            respHandler = handlerIDCache.remove(mm3.getID());
          }
          if (respHandler == null) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "The response handler for request '%s' is missing! Timeout reached?";
              logger.info(String.format(msg, mm3.getID()));
            }
          } else {
            respHandler.setThrowable(mm3.getException());
          }
          break;
        default:
          String msg =
              String.format("The Mina_C_Server received a message with an unexpected type (%s).",
                  ((MinaMessage<?>) message).getType());
          logger.warning(msg);
          // Unknown type codes are logged and then thrown, so the caller sees the failure instead
          // of the message being silently ignored.
          throw new CommunicationStackException(msg);
      }
    } else {
      String msg;
      // A null message and a wrong class get different texts, but both take the same severe log
      // and throw.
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
