package de.bellero.ilm.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Enqueues and notifies messages for the way to the runtime environment
 * 
 */
public class MessageDemux
{

  /** where to send outbound messages to */
  protected final LocalExecutionMessageNotifier                                  lemn;

  /** registered callback waiting for a result from other service */
  protected final Map<String, Map<Long, CompletableFuture<ReplyMessage<?>>>> waiting;


  /**
   * Construct the demux with a reference for outbound messages
   * 
   * @param lemn
   *          the taget for outbound messages
   * 
   */
  public MessageDemux(LocalExecutionMessageNotifier lemn)
  {
    // Listener calls and outbound routes go to the notifier; it is not null-checked here, so a
    // null one only fails when first used.
    this.lemn = lemn;
    // A plain HashMap is used, so every access below has to hold the lock on this map.
    this.waiting = new HashMap<>();
  }

  /**
   * Registers a future for given {@code predecessorId} waiting for the reply to that message. Used by routing for
   * replies on client services.
   * 
   * @param sessionId
   *          the session to register the predecessor id for
   * @param predecessorId
   *          the messageId to register the future for
   * @return the registered {@link CompletableFuture}
   * 
   */
  public Future<ReplyMessage<?>> registerNotification(String sessionId, long predecessorId)
  {
    CompletableFuture<ReplyMessage<?>> ret;

    // Lookup and insert happen under one lock so two callers for the same session and message id
    // always share one future.
    synchronized (waiting)
    {
      Map<Long, CompletableFuture<ReplyMessage<?>>> map = null;

      if (!waiting.containsKey(sessionId))
      {
        map = new HashMap<>();
        waiting.put(sessionId, map);
      }
      else
      {
        map = waiting.get(sessionId);
      }

      // A second registration for the same id returns the existing future rather than replacing
      // it, so no earlier waiter is left behind.
      if (!map.containsKey(predecessorId))
      {
        ret = new CompletableFuture<>();
        map.put(predecessorId, ret);
      }
      else
        ret = map.get(predecessorId);
    }

    return ret;
  }

  /**
   * Enqueues a result of a messages transmission and makes it available to the synchronous caller of the message.
   * 
   * @param reply
   *          the result to enqueue
   * @return true, if the message was registered as a reply message, false otherwise
   * 
   */
  public boolean reply(ReplyMessage<?> reply)
  {
    boolean ret = false;

    // CompletableFuture to complete afterwards
    CompletableFuture<ReplyMessage<?>> f = null;

    // The future is removed under the lock, so a reply with the same id delivered twice completes
    // it at most once.
    synchronized (waiting)
    {
      if (waiting.containsKey(reply.sessionId))
      {
        // get remembered future
        Map<Long, CompletableFuture<ReplyMessage<?>>> map = waiting.get(reply.sessionId);
        // get future and remove ref
        f = map.remove(reply.messageId);
      }
    }
    // The future is completed outside the lock, so code run on completion cannot block other
    // registrations or replies.
    if (null != f)
    {
      // complete the future directly calling handle
      ret = f.complete(reply);
    }

    return ret;
  }

  /**
   * Get the message routes of this demuxer. This method can be called at service startup to get a list of possible call
   * targets for this interface.
   * 
   * @return array with possible targets
   */
  public URI[] getUris()
  {
    return this.lemn.getURIs();
  }

  /**
   * Register an Listener for the Execution-Interface for a given session
   * 
   * @param session
   *          the session carried along
   * @param sessionId
   *          the session id to register
   * @param lsnr
   *          the calling service providing messages to notify
   * @return the routings available for the sessionId
   * 
   */
  public URI[] registerListener(SessionToken session, String sessionId, ExecutionMessageNotification lsnr)
  {
    return this.lemn.registerExecutionMessageListener(session, sessionId, lsnr);
  }

  /**
   * Remove the registered listener for this session
   * 
   * @param session
   *          the session carried along
   * @param sessionId
   *          the id of the session to remove
   * @param lsnr
   *          the listener to remove or null, if all should be unregistered
   * 
   */
  public void unregisterListener(SessionToken session, String sessionId, ExecutionMessageNotification lsnr)
  {
    this.lemn.unregisterExecutionMessageListener(session, sessionId, lsnr);

    // Forgetting the session drops all its futures without completing them; anyone still waiting
    // on them is not woken from here.
    synchronized (waiting)
    {
      waiting.remove(sessionId);
    }
  }
}
