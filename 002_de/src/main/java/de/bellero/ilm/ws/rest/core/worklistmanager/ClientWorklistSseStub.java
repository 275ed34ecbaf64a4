/*
 * Delivers worklist updates and update notifications to a client over an already open
 * server-sent-events connection instead of a REST call. Both callback methods funnel into one
 * generic sendEvent, which builds a JSON event named after the kind of update and sends it through
 * AbstractSseStub. It then blocks up to one minute for the send to finish, so callers see delivery
 * failures as if the call were synchronous. A closed connection, a timeout or an interruption
 * surfaces as ServiceConnectionException; runtime exceptions and errors pass through unchanged.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

public class ClientWorklistSseStub extends AbstractSseStub
    implements ClientWorklistCallback
{
  protected final long clientWorklistId;

  public ClientWorklistSseStub(long clientWorklistId, UUID sseConnectionId,
      SseHandler sseHandler, Supplier<ObjectMapper> objectMapper,
      LogService logService)
  {
    super(sseConnectionId, sseHandler, objectMapper, logService);
    this.clientWorklistId = clientWorklistId;
  }

  @Override
  public void updateWorklist(WorklistUpdate update)
  {
    // The event name is what the client dispatches on; the payload class is given explicitly so
    // the JSON is written for that type.
    sendEvent("client-worklist-update", WorklistUpdate.class, update);
  }

  @Override
  public void updateAvailable(WorklistUpdateNotification wun)
  {
    sendEvent("client-worklist-update-notification", WorklistUpdateNotification.class, wun);
  }

  /**
   * Serves both payload kinds because WorklistUpdate is accepted as a WorklistUpdateNotification
   * subtype; the fields read below therefore come from the common type.
   */
  protected <T extends WorklistUpdateNotification> void sendEvent(String eventName, Class<T> cls, T data)
  {
    // Builds the label used in every log and exception message. For example, name
    // client-worklist-update, worklist 'w1', client worklist 7, init date 1000, update count 3 and
    // target revision 4 give "client-worklist-update for worklist update (worklist: 'w1',
    // clientWorklist: 7, initDate 1000, updateCount 3, targetRevision 4)".
    String event = "%s for worklist update (worklist: '%s', clientWorklist: %d, initDate %d, updateCount %d, targetRevision %d)";
    event = String.format(event, eventName, data.worklistId, clientWorklistId,
        data.sourceRevision.initialisationDate, data.sourceRevision.updateCount, data.targetRevision);
    if(logger.isLoggable(Level.FINER))
    {
      String msg = "About to send a %s via SSE.";
      msg = String.format(msg, event);
      logger.finer(msg);
    }

    OutboundSseEvent.Builder builder = getNewSseEventBuilder();
    // A null builder from the base class is taken to mean the client has closed the connection, so
    // nothing is sent and the caller gets a ServiceConnectionException.
    if(null == builder)
    {
      String msg = "Sending the %s SSE failed. The client has closed the connection. If there are several consecutive failures, the registered callback will be removed and no updates will be notified.";
      msg = String.format(msg, event);
      if(logger.isLoggable(Level.INFO))
      {
        logger.info(msg);
      }
      throw new ServiceConnectionException(msg);
    }

    builder.mediaType(MediaType.APPLICATION_JSON_TYPE).name(eventName).data(cls, data);
    Future<?> res = sendEvent(builder);
    // The base send returns null instead of a future when the connection is gone; this is treated
    // the same as a missing builder.
    if(null == res)
    {
      String msg = "Sending the %s SSE failed. The client has closed the connection. If there are several consecutive failures, the registered callback will be removed and no updates will be notified.";
      msg = String.format(msg, event);
      if(logger.isLoggable(Level.INFO))
      {
        logger.info(msg);
      }
      throw new ServiceConnectionException(msg);
    }

    //Wait for the data to be sent and receive any exceptions, i.e. treat it as synchronous
    try
    {
      // Blocks at most one minute; a send that completed with an exception surfaces here as
      // ExecutionException.
      res.get(1, TimeUnit.MINUTES);
      if(logger.isLoggable(Level.FINE))
      {
        String msg = "Sent a %s via SSE.";
        msg = String.format(msg, event);
        logger.fine(msg);
      }
    }
    catch (RuntimeException | Error re)
    {
      // Unchecked throwables from the wait or the logging are rethrown untouched, so the
      // checked-exception branch below never wraps them.
      throw re;
    }
    catch (InterruptedException | ExecutionException | TimeoutException e)
    {
      Throwable t;
      // An ExecutionException only wraps the real failure from the send, so its cause is what gets
      // inspected and attached; for interruption and timeout the exception itself is used.
      if(e instanceof ExecutionException)
      {
        t = e.getCause();
      }
      else
      {
        t = e;
      }
      // An unchecked cause is rethrown as is rather than wrapped, so callers see the original
      // type.
      if(t instanceof RuntimeException)
      {
        throw (RuntimeException) t;
      }
      else if(t instanceof Error)
      {
        throw (Error) t;
      }
      else
      {
        String msg;
        // Only checked failures reach here; the message depends on which of the three wait
        // outcomes occurred, while the attached cause is the unwrapped throwable.
        if(e instanceof InterruptedException)
        {
          msg = "Interrupted while waiting for sending the asynchronous %s. Forwarding a ServiceConnectionException. If there are several consecutive exceptions, the registered callback will be removed and no updates will be notified.";
        }
        else if(e instanceof TimeoutException)
        {
          msg = "Sending the %s asynchronously did not succeed within one minute. Forwarding a ServiceConnectionException. If there are several consecutive exceptions, the registered callback will be removed and no updates will be notified.";
        }
        else
        {
          msg = "Sending the %s failed with an unexpected exception. Wrapping \u00ect in a ServiceConnectionException. If there are several consecutive failures, the registered callback will be removed and no updates will be notified.";
        }
        msg = String.format(msg, event);
        throw new ServiceConnectionException(msg, t);
      }
    }
  }
}
