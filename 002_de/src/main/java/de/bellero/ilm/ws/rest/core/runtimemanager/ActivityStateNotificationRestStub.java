/*
 * Implements ActivityStateCallback by posting each state change as JSON to the remote endpoint at
 * the stub's URL, using the paths from ActivityStateNotificationRest. On construction each stub
 * takes a random UUID and registers its URL under that id in a map it shares with other stubs.
 * Closing, reset and failure remove that entry before posting, while suspension and signal leave
 * it. On resume, the URL registered under the given ascId is sent to the receiver as the new
 * notification callback, and this stub's own entry is dropped unless ascId is its own id. Every
 * post goes through notify, which turns serialization and IlmException failures into
 * InternalServiceException.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.core.runtimemanager.ActivityStateCallback;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecFailedData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecResumedData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecResumedRestData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSignalledData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSuspendedData;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

public class ActivityStateNotificationRestStub extends AbstractRestStub implements ActivityStateCallback {

   /**
    * Registry from stub id to callback URL, owned by the caller and written by every stub built on
    * it; only the resume path locks it.
    */
   protected final Map<UUID, URL> allRestStubs;
   protected final UUID id;

   public ActivityStateNotificationRestStub(URL url, Supplier<ObjectMapper> om, Map<UUID, URL> allRestStubs, LogService logService) {
      super(url, "4.0.0", om, logService);
      this.allRestStubs = allRestStubs;
      // A fresh random id per instance, so two stubs for the same URL still get separate registry
      // entries.
      this.id = UUIDTools.createRandomUUID();
      this.allRestStubs.put(this.id, url);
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
      // Unregistering before the post means the entry is gone even if notify throws.
      allRestStubs.remove(getId());
      notify(ActivityStateNotificationRest.PATH_CLOSED, ActivityExecData.class, asn);
   }

   @Override
   public void activitySuspended(EbpInstanceReference activity, String sessionId) {
      ActivityExecData asn = new ActivityExecData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      notify(ActivityStateNotificationRest.PATH_SUSPENDED, ActivityExecData.class, asn);
   }

   @Override
   public void activitySuspended(EbpInstanceReference activity, String sessionId, long timeout) {
      ActivityExecSuspendedData asn = new ActivityExecSuspendedData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.timeout = timeout;
      notify(ActivityStateNotificationRest.PATH_TIMED_SUSPENDED, ActivityExecSuspendedData.class, asn);
   }

   @Override
   public void activityResumed(EbpInstanceReference activity, String sessionId, List<URI> newListener, UUID ascId) {
      ActivityExecResumedRestData asn = new ActivityExecResumedRestData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.newListener = newListener;
      // Lookup and removal run as one step for code that locks the same map. Example: if ascId
      // equals this stub's id, its own URL is sent and the entry stays; if ascId belongs to
      // another stub, that stub's URL is sent and this entry is removed; an unregistered ascId
      // yields a null callback.
      synchronized (allRestStubs) {
         asn.notificationCallback = allRestStubs.get(ascId);
         if (!getId().equals(ascId)) {
            allRestStubs.remove(getId());
         }
      }
      notify(ActivityStateNotificationRest.PATH_RESUMED, ActivityExecResumedData.class, asn);
   }

   @Override
   public void activityReset(EbpInstanceReference activity, String sessionId) {
      ActivityExecData asn = new ActivityExecData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      allRestStubs.remove(getId());
      notify(ActivityStateNotificationRest.PATH_RESET, ActivityExecData.class, asn);
   }

   @Override
   public void activitySignalled(EbpInstanceReference activity, String sessionId, int signal) {
      ActivityExecSignalledData asn = new ActivityExecSignalledData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.signal = signal;
      notify(ActivityStateNotificationRest.PATH_SIGNALLED, ActivityExecSignalledData.class, asn);
   }

   @Override
   public void activityFailed(EbpInstanceReference activity, String sessionId, Long errorCode, String errorMessage, String state) {
      ActivityExecFailedData asn = new ActivityExecFailedData();
      asn.ebpInstRef = activity;
      asn.sessionId = sessionId;
      asn.errorCode = errorCode;
      asn.errorMessage = errorMessage;
      asn.state = state;
      // Failure is terminal like closing and reset, so the entry is removed before notifying.
      allRestStubs.remove(getId());
      notify(ActivityStateNotificationRest.PATH_FAILED, ActivityExecData.class, asn);
   }

   /**
    * Builds a POST to the path relative to the stub's URL, serializes the body with the given
    * class, marks server-error responses to be read as IlmException, then sends and expects no
    * response body.
    */
   protected <T extends ActivityExecData> void notify(String path, Class<T> asnClass, T asn) {
      Request req = post(path);
      try {
         req.setBody(getJsonFor(asnClass, asn));
      } catch (IOException ioe) {
         String msg = "Creating the JSON string failed for activity state notification (activity: '%s', session ID: '%s', "
               + "path: '%s') to be sent as body via '%s'.";
         msg = String.format(msg, asn.ebpInstRef, asn.sessionId, path, req);
         throw new InternalServiceException(msg, ioe);
      }
      // Registers IlmException for the server-error family, which getVoidResponse can then raise
      // and the catch below wraps.
      req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
      try {
         req.getVoidResponse();
      } catch (IlmException ie) {
         String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
         msg = String.format(msg, req);
         throw new InternalServiceException(msg, ie);
      }
   }

}
