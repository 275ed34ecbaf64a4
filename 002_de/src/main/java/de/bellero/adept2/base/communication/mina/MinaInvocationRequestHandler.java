package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * A request handler for invocations.
 * <p>
 * This specialized version of the request handler is able to handle duplicate
 * invocations created by crashed message bores.
 */
public class MinaInvocationRequestHandler extends MinaRequestHandler<InvocationMessage, InvocationReplyMessage>
{
  /**
   * The duplicate invocations.
   * <p>
   * The key is the invocation id of the actual invocation and a list of open
   * replies (denoted by IoSession and MINA request id).
   */
  protected final Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> requests;

  /** True if this request has already been handled. */
  protected boolean                                                          requestHandled;

  /**
   * Creates a new instance.
   * 
   * @param csInst
   *          The communication service instance.
   * @param id
   *          The protocol request id.
   * @param request
   *          The actual request to handle.
   * @param session
   *          The IoSession on which the request has been sent.
   * @param requests
   *          The duplicate invocations.
   * @param communicationStack
   *          The local communication stack.
   * @param logService
   *          The local log service.
   */
  public MinaInvocationRequestHandler(String csInst, long id, InvocationMessage request, IoSession session, Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> requests, CommunicationStack<InvocationMessage,
                                                                                                                                                                               InvocationReplyMessage> communicationStack,
                                      LogService logService)
  {
    super(csInst, id, request, session, communicationStack, logService);
    // The map is shared with other handlers. The reply methods below lock on it while they read
    // and remove entries.
    this.requests = requests;
    this.requestHandled = false;
  }

  @Override
  public void run()
  {
    try
    {
      super.run();
    }
    finally
    {
      // If super.run() ends without any reply, the entry is removed so that later duplicates are
      // not attached to a finished request.
      if (!this.requestHandled)
        this.requests.remove(this.request.getInvocationId());
    }
  }

  @Override
  protected void replyMessage(InvocationReplyMessage message)
  {
    synchronized (this.requests)
    {
      // Removal and sending happen under the map's lock, so each collected reply target is
      // answered at most once.
      Collection<Pair<IoSession, Long>> replies = this.requests.remove(this.request.getInvocationId());
      this.requestHandled = true;

      for (Pair<IoSession, Long> pair : replies)
      {
        // Each duplicate receives the same reply under its own MINA request ID.
        MinaMessage<InvocationReplyMessage> mm = new MinaMessage<InvocationReplyMessage>(MinaConstants.RESPONSE_MESSAGE, pair.getSecond(), message);
        AbstractMinaServer.writeMessage(mm, pair.getFirst());
      }
    }
  }

  @Override
  protected void replyException(Exception e)
  {
    synchronized (this.requests)
    {
      Collection<Pair<IoSession, Long>> replies = this.requests.remove(this.request.getInvocationId());
      this.requestHandled = true;

      for (Pair<IoSession, Long> pair : replies)
      {
        // Each waiting session receives an exceptional response under its own request ID.
        MinaMessage<InvocationReplyMessage> mm = new MinaMessage<InvocationReplyMessage>(pair.getSecond(), e);
        AbstractMinaServer.writeMessage(mm, pair.getFirst());
      }
    }
  }
}
