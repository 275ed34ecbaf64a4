/*
 * Implements the same callback but delivers each state change as a named Server-Sent Event over an
 * existing SSE connection, identified by sseConn, instead of a separate request per call. Because
 * that channel carries no replies, the event name, for example activity-closed or
 * activity-resumed, tells the receiver which callback fired. A shared map from stub id to
 * connection id works like the REST stub's registry: closing, reset and failure unregister, and
 * resume passes on the connection registered under ascId. notify blocks up to one minute per event
 * and reports a closed connection, timeout, interrupt or failed send as
 * ServiceConnectionException, letting unchecked causes through unchanged.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.core.runtimemanager.ActivityStateCallback;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecFailedData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecResumedData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecResumedSseData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSignalledData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSuspendedData;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

/**
 * Note that the SSE framework only supports _one_ channel and will thus not support responses for method calls. But it
 * does support an event name that we will use to distinguish the different methods.
 */
public class ActivityStateNotificationSseStub extends AbstractSseStub implements ActivityStateCallback {

   /**
    * Registry from stub id to SSE connection id, shared with other stubs; only the resume path
    * locks it.
    */
   protected final Map<UUID, UUID> allSseStubs;
   protected final UUID id;

   public ActivityStateNotificationSseStub(UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om, Map<UUID, UUID> allSseStubs, LogService logService) {
      super(sseConn, sseHandler, om, logService);
      this.allSseStubs = allSseStubs;
      this.id = UUIDTools.createRandomUUID();
      // Registers this stub's connection so a later resume naming this id can hand the connection
      // on.
      this.allSseStubs.put(this.id, sseConn);
   }

   @Override
   public UUID getId() {
      return id;
   }

   @Override
   public void activityClosed(EbpInstanceReference activity, String sessionId) {
      ActivityExecData asn = new ActivityExecData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      allSseStubs.remove(getId());
      // Removing first means the entry is gone even if sending fails with
      // ServiceConnectionException.
      notify("activity-closed", ActivityExecData.class, asn);
   }

   @Override
   public void activitySuspended(EbpInstanceReference activity, String sessionId) {
      ActivityExecData asn = new ActivityExecData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      // Plain suspension keeps the registry entry, so a later resume can still find this stub.
      notify("activity-suspended", ActivityExecData.class, asn);
   }

   @Override
   public void activitySuspended(EbpInstanceReference activity, String sessionId, long timeout) {
      ActivityExecSuspendedData asn = new ActivityExecSuspendedData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.timeout = timeout;
      notify("activity-timed-suspended", ActivityExecSuspendedData.class, asn);
   }

   @Override
   public void activityResumed(EbpInstanceReference activity, String sessionId, List<URI> newListener, UUID ascId) {
      ActivityExecResumedSseData asn = new ActivityExecResumedSseData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.newListener = newListener;
      // Example: if ascId is this stub's own id, asn.sseConn is this connection and the entry
      // stays; otherwise it is the connection registered under ascId, or null if there is none,
      // and this stub's entry is removed.
      synchronized (allSseStubs) {
         asn.sseConn = allSseStubs.get(ascId);
         if (!getId().equals(ascId)) {
            allSseStubs.remove(getId());
         }
      }
      notify("activity-resumed", ActivityExecResumedData.class, asn);
   }

   @Override
   public void activityReset(EbpInstanceReference activity, String sessionId) {
      ActivityExecData asn = new ActivityExecData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      allSseStubs.remove(getId());
      notify("activity-reset", ActivityExecData.class, asn);
   }

   @Override
   public void activitySignalled(EbpInstanceReference activity, String sessionId, int signal) {
      ActivityExecSignalledData asn = new ActivityExecSignalledData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.signal = signal;
      notify("activity-signalled", ActivityExecSignalledData.class, asn);
   }

   @Override
   public void activityFailed(EbpInstanceReference activity, String sessionId, Long errorCode, String errorMessage, String state) {
      ActivityExecFailedData asn = new ActivityExecFailedData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.errorCode = errorCode;
      asn.errorMessage = errorMessage;
      asn.state = state;
      allSseStubs.remove(getId());
      notify("activity-failed", ActivityExecFailedData.class, asn);
   }

   /**
    * The name serves both as the SSE event name the receiver dispatches on and as a label in log
    * and error text; asnClass tells the builder how to serialize the body.
    */
   protected <T extends ActivityExecData> void notify(String name, Class<T> asnClass, T asn) {
      String event = "%s for activity state notification (activity: '%s', message ID: %s)";
      // Descriptive text used only in log and exception messages, built once up front.
      event = String.format(event, name, asn.ebpInstRef, asn.sessionId);

      if (logger.isLoggable(Level.FINER)) {
         String msg = "About to send a %s via SSE.";
         msg = String.format(msg, event);
         logger.finer(msg);
      }

      // A null builder is taken to mean the client has closed the connection; the failure is
      // logged at INFO and thrown so the caller learns the notification was not delivered.
      OutboundSseEvent.Builder builder = getNewSseEventBuilder();
      if (null == builder) {
         String msg = "Sending the %s SSE failed. The client has closed the connection. "
               + "The activity state notification will not get through, the sender will get a ServiceConnectionException.";
         msg = String.format(msg, event);
         if (logger.isLoggable(Level.INFO)) {
            logger.info(msg);
         }
         throw new ServiceConnectionException(msg);
      }

      // The JSON media type and the event name must both be set, because the receiver has no other
      // way to tell which callback method the event belongs to.
      builder.mediaType(MediaType.APPLICATION_JSON_TYPE).name(name).data(asnClass, asn);

      // A null future is handled like a missing builder, as a closed connection.
      Future<?> res = sendEvent(builder);
      if (null == res) {
         String msg = "Sending the %s SSE failed. The client has closed the connection. "
               + "The activity state notification will not get through, the sender will get a ServiceConnectionException.";
         msg = String.format(msg, event);
         if (logger.isLoggable(Level.INFO)) {
            logger.info(msg);
         }
         throw new ServiceConnectionException(msg);
      }

      try {
         // Blocks for at most one minute; the success log is written only after the send has
         // finished.
         res.get(1, TimeUnit.MINUTES);
         if (logger.isLoggable(Level.FINE)) {
            String msg = "Sent a %s via SSE.";
            msg = String.format(msg, event);
            logger.fine(msg);
         }
      } catch (RuntimeException re) {
         throw re;
      } catch (Error err) {
         throw err;
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
         Throwable t;
         // For an ExecutionException the real cause is unwrapped first, so an unchecked exception
         // raised while sending reaches the caller as itself; checked causes, interrupts and
         // timeouts fall through and are wrapped.
         if (e instanceof ExecutionException) {
            t = e.getCause();
         } else {
            t = e;
         }

         if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
         }
         if (t instanceof Error) {
            throw (Error) t;
         }

         String msg;
         // The message states whether the wait was interrupted, timed out or the send failed, and
         // the underlying exception is kept as the cause.
         if (e instanceof InterruptedException) {
            msg = "Interrupted while waiting for sending the asynchronous %s. Forwarding a ServiceConnectionException.";
         } else if (e instanceof TimeoutException) {
            msg = "Sending the %s asynchronously did not succeed within one minute. Forwarding a ServiceConnectionException.";
         } else {
            msg = "Sending the %s failed with an unexpected exception. Wrapping \u00ect in a ServiceConnectionException.";
         }
         msg = String.format(msg, event);

         throw new ServiceConnectionException(msg, t);
      }
   }

}
